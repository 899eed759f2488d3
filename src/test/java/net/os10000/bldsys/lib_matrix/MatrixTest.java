/*
 * Tests the matrix class: solving a linear system and multiplying back, products of non-square and
 * very tall matrices, shortest paths computed in place, and that matrices made after many solves
 * start with their own values.
 */
package net.os10000.bldsys.lib_matrix;

import static org.junit.Assert.*;

import org.junit.Test;

public class MatrixTest {

    /**
     * The matrix is symmetric with each diagonal entry larger than the rest of its row, which
     * makes it positive definite.
     */
    static matrix spd() {
	matrix a = new matrix(3, 3, 0.0);
	double[][] v = { { 4, 1, 0 }, { 1, 3, 1 }, { 0, 1, 2 } };
	for (int i = 0; i < 3; i++) for (int j = 0; j < 3; j++) a.set(i, j, v[i][j]);
	return a;
    }

    @Test
    public void solve_then_times_gives_back_b() throws Exception {
	matrix b = new matrix(3, 2, 1.0);
	b.set(2, 1, -5.0);
	matrix x = spd().solve(b, new matrix(3, 2, 0.0), 1e-12);
	matrix ax = spd().times(x);
	// Multiplying the solution by the same matrix must give b back to within 1e-9, for both
	// columns, including the -5 entry.
	for (int i = 0; i < 3; i++) for (int j = 0; j < 2; j++) assertEquals(b.get(i, j), ax.get(i, j), 1e-9);
    }

    @Test
    public void times_of_matrices_that_are_not_square() throws Exception {
	matrix a = new matrix(2, 3, 1.0);
	a.set(1, 2, 4.0);
	matrix x = new matrix(3, 2, 2.0);
	x.set(2, 0, 3.0);
	matrix ax = a.times(x);
	// Row 0 of a is 1,1,1 and row 1 is 1,1,4; the columns of x are 2,2,3 and 2,2,2; so 2+2+3=7,
	// 2+2+2=6, 2+2+12=16, 2+2+8=12.
	double[][] want = { { 7, 6 }, { 16, 12 } };
	for (int i = 0; i < 2; i++) for (int j = 0; j < 2; j++) assertEquals(want[i][j], ax.get(i, j), 0.0);

	// 10000 rows and more are split into chunks of rows on the thread pool
	matrix tall = new matrix(10000, 1, 1.0);
	tall.set(9999, 0, 5.0);
	matrix p = tall.times(new matrix(1, 1, 2.0));
	for (int i = 0; i < 9999; i++) assertEquals(2.0, p.get(i, 0), 0.0);
	// The single changed row gives 5 times 2 = 10; all other rows give 1 times 2.
	assertEquals(10.0, p.get(9999, 0), 0.0);
    }

    @Test
    public void warshall_finds_shortest_paths() {
	matrix d = new matrix(3, 3, Double.POSITIVE_INFINITY);
	for (int i = 0; i < 3; i++) d.set(i, i, 0.0);
	d.set(0, 1, 1.0); d.set(1, 2, 2.0); d.set(0, 2, 5.0);
	matrix.warshall(d);
	// Going 0 to 1 to 2 costs 1+2=3, which replaces the direct 5; there is no edge back, so 2 to 0
	// stays infinite.
	assertEquals(3.0, d.get(0, 2), 0.0);
	assertEquals(Double.POSITIVE_INFINITY, d.get(2, 0), 0.0);
    }

    @Test
    public void arrays_handed_back_by_solved_matrices_are_not_shared() throws Exception {
	for (int k = 0; k < 40; k++) spd().solve(new matrix(3, 1, 1.0), new matrix(3, 1, 0.0), 1e-12);
	// Collecting and finalizing the solved matrices first means new matrices are checked after any
	// storage the solves released.
	System.gc();
	System.runFinalization();
	matrix z = new matrix(3, 1);
	for (int i = 0; i < 3; i++) assertEquals("a new matrix is all zeros", 0.0, z.get(i, 0), 0.0);
	matrix[] m = new matrix[12];
	for (int k = 0; k < 12; k++) m[k] = new matrix(3, 1, k);
	for (int k = 0; k < 12; k++) assertEquals(k, m[k].get(2, 0), 0.0);
    }
}
