/*
 * Stores a matrix as a row-major double array and supplies the numeric kernels behind it:
 * matrix-vector and matrix-matrix products split over row ranges through SmpRunner, vector dot,
 * axpy and scaling, and a conjugate-gradient solver. Backing arrays come from make, which reuses
 * spare arrays from a static cache keyed by element count. finalize hands an object's array back
 * to that cache, which every instance shares and which is guarded by synchronizing on it. The
 * six-argument constructor dispatches on mo to solve or multiply and leaves the result in m.
 */
package net.os10000.bldsys.lib_matrix;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.os10000.bldsys.mod_concurrent.SmpRunner;

public class matrix_int {
    static final double Epsilon_int=1e-100;

    /**
     * Fixed-length vector where c is the length; the copy constructor duplicates the source array.
     */
    public static class myvec {
	public int c;
	public double[] v;

	public myvec(int c) {
	    this.c=c;
	    this.v=new double[c];
	}

	public myvec(myvec b) {
	    c=b.c;
	    v=new double[c];
	    System.arraycopy(b.v,0,v,0,c);
	}

	public void dump(String dsc) {
	    System.out.println("myvec "+dsc);
	    for (int i=0; i<c; i++) {
		System.out.print(" "+v[i]);
	    }
	    System.out.println("");
	}
    }

    /**
     * Element (i,j) sits at index i*c+j, so with c=3 the element (1,2) is index 5.
     */
    public static class mymat {
	int r,c;
	double[] m;

	public mymat(int r, int c) {
	    this.r=r;
	    this.c=c;
	    m=make(r*c);
	}

	double get(int i, int j) {
	    return m[i*c+j];
	}

	public void set(int i, int j, double v) {
	    m[i*c+j]=v;
	}

	/**
	 * Starts at index j and steps by c; for r=2, c=3, column 1 reads indices 1 and 4.
	 */
	public myvec get_col(int j) {
	    myvec res=new myvec(r);
	    double[] v=res.v;
	    for (int i=0; i<r; i++,j+=c) {
		v[i]=m[j];
	    }
	    return res;
	}

	public void set_col(int j, myvec res) {
	    double[] v=res.v;
	    for (int i=0; i<r; i++,j+=c) {
		m[j]=v[i];
	    }
	}

	public void dump(String dsc) {
	    System.out.println("mymat "+dsc);
	    for (int i=0; i<r; i++) {
		for (int j=0; j<c; j++) {
		    System.out.print(" "+get(i,j));
		}
		System.out.println("");
	    }
	}
    }

    /**
     * Gives v when s is non-negative and -v otherwise; v's own sign is not discarded, so
     * sgn_int(-1,-2) returns 2.
     */
    public static double sgn_int(double s, double v) {
	return (s>=0.0)?(v):(-v);
    }

    /**
     * Computes sqrt(a*a+b*b) after dividing by the larger magnitude, so no square overflows.
     * hypot(3,4): r=3/4=0.75, then 4*sqrt(1.5625)=5. Both zero gives 0.
     */
    public static double hypot(double a, double b) {
      double r;
      if (Math.abs(a) > Math.abs(b)) {
	  r=b/a;
	  r=Math.abs(a)*Math.sqrt(1+r*r);
      } else {
	  if (b != 0) {
	      r=a/b;
	      r=Math.abs(b)*Math.sqrt(1+r*r);
	  } else {
	      r=0.0;
	  }
      }
      return r;
    }

    /**
     * Maps an element count, as a decimal string, to a list of spare arrays of that size.
     */
    private static Map cache=new HashMap();
    private static String id(int s) {
	return Integer.toString(s);
    }

    /**
     * Returns a fresh empty list when no entry exists; callers put the list back so additions
     * persist.
     */
    private static List cache_get(String i) {
	List l=(List)cache.get(i);

	if (l==null) l=new LinkedList();

	return l;
    }

    private static long gc_cnt=0;

    /**
     * Every 20th call requests a garbage collection first, which can finalize dropped matrices and
     * refill the cache. A reused array is zero-filled so callers see the same contents as a new
     * one.
     */
    private static double[] make(int s) {
	double[] res=null;
	String i=id(s);
	if ((gc_cnt++)%20==0) {
	    Runtime.getRuntime().gc();
	}
	synchronized (cache) {
	    List l=cache_get(i);
	    if (l.size()>0) {
		res=(double[])l.remove(0);
		java.util.Arrays.fill(res,0.0);
		cache.put(i,l);
	    } else {
		res=new double[s];
	    }
	}
	return res;
    }

    // return the backing array to the per-size cache for reuse
    protected void finalize() {
	int s=m.r*m.c;
	String i=id(s);

	synchronized (cache) {
	    List l=cache_get(i);
	    // At most 10 spare arrays are kept per size; beyond that the array is left to the
	    // collector.
	    if (l.size()<10) {
		l.add(m.m);
		cache.put(i,l);
	    }
	}
    }

    /**
     * Computes b = alpha*A*x + beta*b for rows i up to last; rows are independent, so ranges can
     * run on separate threads. Example: alpha=1, beta=0, row (1,2), x=(3,4) gives 11.
     */
    public static class Dgemv extends SmpRunner {
	double alpha;
	mymat a;
	myvec x;
	double beta;
	myvec b;

        public Dgemv(double alpha, mymat a, myvec x, double beta, myvec b) {
	    this.alpha=alpha;
	    this.a=a;
	    this.x=x;
	    this.beta=beta;
	    this.b=b;
	}

	public void process(int i, int last) {
	    double[] arr_a=a.m;
	    double[] arr_x=x.v;
	    int off_a=i*a.c;
	    double[] arr_b=b.v;
	    int cols=a.c;

	    while (i<last) {
		double sum=0;
		for (int j=0; j<cols; j++) {
		    sum+=arr_a[off_a]*arr_x[j];
		    off_a++;
		}

		arr_b[i]=alpha*sum+beta*arr_b[i];

		i++;
	    }
	}
    }

    public static void dgemv(double alpha, mymat a, myvec x, double beta, myvec b) {
	int cnt=a.r;

	// Runs on one thread when the matrix has fewer than 10000 elements.
	boolean single=a.c*cnt<10000;
 
	new Dgemv(alpha,a,x,beta,b).run(0,cnt,single);
    }

    public static class Mset extends SmpRunner {
	double v;
	mymat x;

	public Mset(mymat x, double v) {
	    this.x=x;
	    this.v=v;
	}

	/**
	 * Rows i..last-1 are contiguous in the flat array, so one loop from i*c to last*c fills them
	 * all.
	 */
	public void process(int i, int last) {    
	    double[] arr_x=x.m;
	    int j=i*x.c;
	    int k=last*x.c;

	    while (j<k) {
		arr_x[j]=v;
		j++;
	    }
	}
    }

    public static void mset(mymat x, double v) {
	int cnt=x.r;

	boolean single=x.c*cnt<10000;

	new Mset(x,v).run(0,cnt,single);
    }

    public static class Submatrix extends SmpRunner {
	mymat src;
	mymat dst;
	int col_from;
	int col_to;

	public Submatrix(mymat src, int col_from, int col_to, mymat dst) {
	    this.src=src;
	    this.dst=dst;
	    this.col_from=col_from;
	    this.col_to=col_to;
	}

	public void process(int i, int last) {
	    double[] arr_src=src.m;
	    double[] arr_dst=dst.m;
	    int items=col_to-col_from;
	    int stp_src=src.c;
	    int off_src=i*src.c+col_from;
	    int stp_dst=items;
	    int off_dst=i*items;

	    while (i++<last) {
		off_src+=stp_src;
		off_dst+=stp_dst;
	    }
	}
    }

    public static void submatrix(mymat src, int row_from, int row_to, int col_from, int col_to, mymat dst) {
	int rows=row_to-row_from;
	int cols=col_to-col_from;

	boolean single=rows*cols<10000;

	new Submatrix(src,col_from,col_to,dst).run(row_from,row_to,single);

    }

    public static class Dgemm extends SmpRunner {
	double alpha;
	mymat a;
	mymat x;
	double beta;
	mymat b;

	public Dgemm(double alpha, mymat a, mymat x, double beta, mymat b) {
	    this.alpha=alpha;
	    this.a=a;
	    this.x=x;
	    this.beta=beta;
	    this.b=b;
	}

	/**
	 * For each column of X, the column is first copied into col so the inner loop reads contiguous
	 * memory. off_a restarts at row i per column, and off_b steps by xcols to move down one result
	 * column.
	 */
	public void process(int i, int last) {
	    double[] arr_a=a.m;
	    double[] arr_x=x.m;
	    double[] arr_b=b.m;
	    int arows=a.r;
	    int acols=a.c;
	    int xcols=x.c;
	    double[] col=new double[acols];

	    for (int xcol=0; xcol<xcols; xcol++) {
		for (int t0=0,t1=xcol; t0<acols; t0++,t1+=xcols) {
		    col[t0]=arr_x[t1];
		}

		int off_b=i*xcols+xcol;
		int off_a=i*acols;

		for (int xrow=i; xrow<last; xrow++) {
		    double sum=0;

		    for (int t0=0; t0<acols; t0++) {
			sum+=arr_a[off_a]*col[t0];
			off_a++;
		    }

		    arr_b[off_b]=alpha*sum+beta*arr_b[off_b];

		    off_b+=xcols;
		}
	    }
	}
    }

    public static void dgemm(double alpha, mymat a, mymat x, double beta, mymat b) {
	int cnt=a.r;

	// Unlike dgemv, this threshold looks only at the row count.
	boolean single=cnt<10000;

	new Dgemm(alpha, a, x, beta, b).run(0,cnt,single);
    }

    /**
     * Sums over a's length, so b must be at least as long.
     */
    public static double ddot(myvec a, myvec b) {
	double res=0.0;
	double[] arr_a=a.v;
	double[] arr_b=b.v;
	int j=a.c;
       
	for (int i=0; i<j; i++) {
	    res+=arr_a[i]*arr_b[i];
	}

	return res;
    }

    /**
     * Updates x in place as x += alpha*d over x's length.
     */
    public static void daxpy(double alpha, myvec d, myvec x) {
	double[] arr_x=x.v;
	double[] arr_d=d.v;
	int j=x.c;
       
	for (int i=0; i<j; i++) {
	    arr_x[i]+=alpha*arr_d[i];
	}
    }

    public static void dscal(double beta, myvec d) {
	double[] arr_d=d.v;
	int j=d.c;
       
	for (int i=0; i<j; i++) {
	    arr_d[i]*=beta;
        }
    }

    static final public int matrix_op_solve=0;
    static final public int matrix_op_times=1;

    mymat m;

    // Store form 0: a=this, b=b, x=x_hint, ar=alpha, mo=0, err=epsilon
    // .. compute solved equation in `this' (ax=b). m contains
    // solution.
    // Store form 1: this=a, b=b, x=null, ar=0, mo=1
    // .. compute matrix product in `this' (a * b). m contains
    // result.
    //
    public matrix_int(matrix_int a, matrix_int b, matrix_int x, double ar, int mo, double err) throws Exception {
	switch(mo) {
	case matrix_op_solve: {
	    int columns=x.m.c;

	    for (int column=0; column<columns; column++) {
		myvec bv=b.m.get_col(column);
		myvec xv=x.m.get_col(column);

		// conjugate gradient, one column at a time
		//
		int i=0;
		// Caps iterations at the row count, the step count conjugate gradient needs in exact
		// arithmetic for an n-by-n symmetric positive definite system.
		int i_max=a.rows();
		myvec rv=new myvec(bv);
		// Initial residual r = b - A*x.
		dgemv(-1.0,a.m,xv,1.0,rv);
		myvec dv=new myvec(rv);
		double delta_new=ddot(rv,rv);
		double delta_0=delta_new;
		double esq=err*err;

		// Stops once the squared residual norm drops below err squared times its start value;
		// err=1e-6 stops when delta_new falls below 1e-12*delta_0.
		while ((i++<i_max) &&
		       (Math.abs(delta_new)>esq*Math.abs(delta_0))) {
		    myvec qv=new myvec(rv.c);
		    dgemv(1.0,a.m,dv,0.0,qv);
		    double alpha_denom=ddot(dv,qv);
		    // Step length along dv is r·r divided by d·(A d).
		    double alpha=delta_new/alpha_denom;
		    daxpy(alpha,dv,xv);
		    // periodically recompute the residual from scratch
		    if (i%50==0) {
			// Rebuilding from b discards rounding error that the incremental update accumulates.
			rv=new myvec(bv);
			dgemv(-1.0,a.m,xv,1.0,rv);
		    } else {
			daxpy(-alpha,qv,rv);
		    }

		    double delta_old=delta_new;
		    delta_new=ddot(rv,rv);
		    // beta is the ratio of new to old squared residual norms; dv becomes r + beta*dv, the
		    // next search direction.
		    double beta=delta_new/delta_old;
		    dscal(beta,dv);
		    daxpy(1.0,rv,dv);
		}

		// Writes the column back into the hint matrix, so x is changed by the call.
		x.m.set_col(column,xv);
	    }

	    // the solution owns its array: finalize hands each array back to the cache once
	    m=new mymat(x.m.r,x.m.c);
	    System.arraycopy(x.m.m,0,m.m,0,x.m.m.length);
	    break;
	}
	case matrix_op_times:
	    // With beta 0, the earlier contents of the new store do not affect the product.
	    m=new mymat(a.rows(),b.cols());
	    dgemm(1,a.m,b.m,0,m);
	    break;
	default:
	    // Any other mode prints a message and ends the JVM.
	    System.out.println("unknown matrix_op.");
	    System.exit(1);
	    break;
	}
    }

    protected void init(int rows, int cols) {
	this.m=new mymat(rows, cols);
    }

    /**
     * Leaves m null so a subclass constructor, such as the file reader, can size it with init.
     */
    protected matrix_int() {
	m=null;
    }

    public matrix_int(int rows, int cols) {
	init(rows,cols);
    }

    public matrix_int(int rows, int cols, double init) {
	init(rows,cols);
	// mset fills every element with the initial value.
	mset(m,init);
    }

    protected matrix_int(matrix_int x, int c1, int c2, int r1, int r2) {
	m=new mymat(c2-c1+1,r2-r1+1);
	submatrix(x.m,c1,c2,r1,r2,m);
    }

    public int cols() {
	return m.c;
    }

    public int rows() {
	return m.r;
    }

    public double get(int i, int j) {
	return this.m.get(i,j);
    }

    public void set(int i, int j, double v) {
	m.set(i,j,v);
    }

    public void dump(String dsc) {
	m.dump(dsc);
    }
}
