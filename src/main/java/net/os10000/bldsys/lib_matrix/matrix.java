/*
 * Double-valued matrix built on the inherited store, adding gzip file persistence, a linear solve,
 * a product, an in-place all-pairs shortest-path pass and text dumps. solve and times pass their
 * operands to the inherited operation constructor, which fills the new object's store. write and
 * the file-reading constructor share one layout: row count, column count, then every value row by
 * row, all inside one gzip stream.
 */
package net.os10000.bldsys.lib_matrix;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.os10000.bldsys.lib_logger.Logger;

// double class.
//
public class matrix extends matrix_int {
    public static final double Epsilon = 1e-100;

    public matrix(int rows, int cols) {
	super(rows, cols);
    }

    public matrix(int rows, int cols, double init) {
	super(rows, cols, init);
    }

    protected matrix(matrix m, int c1, int c2, int r1, int r2) {
	super(m,c1,c2,r1,r2);
    }

    /// Store form 0: a=this, b=b, x=x_hint, ar=alpha, mo=0, err=epsilon
    // .. compute solved equation in `this' (ax=b). m contains
    // solution.
    /// Store form 1: this=a, b=b, x=null, ar=0, mo=1
    // .. compute matrix product in `this' (a * b). m contains
    // result.
    protected matrix(matrix a, matrix b, matrix x, double ar, int mo, double err) throws Exception {
	super(a,b,x,ar,mo,err);
    }

    /**
     * Writes rows and cols as ints, then each element in row-major order, so a 2x3 matrix gives 8
     * header bytes and 48 value bytes before compression. Closing dos first finishes the gzip
     * trailer through the wrapped streams.
     */
    public void write(String fn) throws FileNotFoundException, IOException {
	FileOutputStream fos=new FileOutputStream(fn);
	GZIPOutputStream gzos=new GZIPOutputStream(fos);
	DataOutputStream dos=new DataOutputStream(gzos);

	try {
	    int r=rows(); dos.writeInt(r);
	    int c=cols(); dos.writeInt(c);

	    for (int r0=0; r0<r; r0++) {
		for (int c0=0; c0<c; c0++) {
		    dos.writeDouble(get(r0,c0));
		}
	    }
	} finally {
	    dos.close();
	    gzos.close();
	    fos.close();
	}
    }

    /**
     * Reads exactly the layout write produces; init must run before any set, so the file's own
     * dimensions decide the shape.
     */
    public matrix(String fn) throws FileNotFoundException, IOException, ClassNotFoundException {
	FileInputStream fis=new FileInputStream(fn);
	GZIPInputStream gzis=new GZIPInputStream(fis);
	DataInputStream dis=new DataInputStream(gzis);

	try {
	    int r=dis.readInt();
	    int c=dis.readInt();

	    init(r,c);

	    for (int r0=0; r0<r; r0++) {
		for (int c0=0; c0<c; c0++) {
		    set(r0,c0,dis.readDouble());
		}
	    }
	} finally {
	    dis.close();
	    gzis.close();
	    fis.close();
	}
    }

    // iterative solution of this * result = b
    //
    public matrix solve(matrix b, matrix x_hint, double err) throws Exception {
	// Mode 0 runs conjugate gradient once per column of b, starting from x_hint; the hint's
	// columns are overwritten with the solution and the returned matrix gets its own copy.
	return new matrix(this,b,x_hint,0.0,0,err);
    }

    public matrix times(matrix b) throws Exception {
	// Mode 1 builds a rows() by b.cols() result through dgemm.
	return new matrix(this,b,null,0.0,1,0);
    }

    /**
     * In-place Floyd-Warshall: after pass k, d(i,j) holds the shortest path using only
     * intermediate nodes 0..k. Only rows() is read, so every index runs to the row count. Example:
     * d(0,1)=5, d(0,2)=1, d(2,1)=1; at k=2, 1+1=2<5, so d(0,1) becomes 2.
     */
    public static void warshall(matrix d) {
	int cnt=d.rows();

	for (int k=0; k<cnt; k++) {
	    for (int i=0; i<cnt; i++) {
		for (int j=0; j<cnt; j++) {
		    double a=d.get(i,j);
		    double b=d.get(i,k)+d.get(k,j);

		    if (b<a) {
			d.set(i,j,b);
		    }
		}
	    }
	}
    }

    public void dump(String label) {
	System.out.println(label);
	DecimalFormat form=new DecimalFormat("##0.0000");
	int i0=rows();
	int j0=cols();
	for (int i=0; i<i0; i++) {
	    for (int j=0; j<j0; j++) {
		System.out.print(" "+form.format(get(i,j)));
	    }
	    System.out.println("");
	}
    }

    /**
     * Same row layout as dump(String), but writes plain double text through the logger instead of
     * the four-decimal format.
     */
    public void dump(Logger my_logger, String label) {
	my_logger.logln(label);
	int i0=rows();
	int j0=cols();
	for (int i=0; i<i0; i++) {
	    for (int j=0; j<j0; j++) {
		my_logger.log(" "+get(i,j));
	    }
	    my_logger.logln("");
	}
    }
}
