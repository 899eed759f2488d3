/*
 * Lays out points by stress majorisation: majorise_stress moves the rows of a position matrix x,
 * with at least two columns, so that their pairwise distances approach the target distances in m,
 * with the first coordinate difference scaled by an aspect ratio. make_lw builds a weighted
 * Laplacian from 1/d² weights once. Each iteration, make_lz builds a Laplacian from the current
 * positions, multiplies it by x and solves against the reduced weighted Laplacian, with row 0
 * pinned at zero and removed from the system. MakeLw, StressFunc and MakeLz split their rows into
 * ranges through SmpRunner.
 */
package net.os10000.bldsys.lib_majorise;

import net.os10000.bldsys.lib_logger.Logger;
import net.os10000.bldsys.lib_matrix.matrix;
import net.os10000.bldsys.mod_concurrent.SmpRunner;

public class majorise
{
        //  --- laplacify ---

        public static void laplacify(matrix m)
        {
                // Sets each diagonal entry to -1/s², where s is the sum of column i including its
                // current diagonal entry, or to 0 when s is 0; off-diagonal entries stay as they
                // are. For a column holding 1, 0.5 and 0.5, s is 2 and the diagonal becomes -0.25.
                int cnt = m.rows();
                for (int i = 0; i < cnt; i++)
                {
                        double sum = 0.0;
                        for (int j = 0; j < cnt; j++)
                                sum += m.get(j, i);
                        sum = sum == 0.0 ? 0.0 : -1.0 / (sum * sum);
                        m.set(i, i, sum);
                }
        }

        //  --- normalise ---

        public static void normalise(matrix m)
        {
                // Makes m symmetric by replacing each pair m(i,j) and m(j,i) with their mean,
                // zeroes the diagonal, then divides every entry by the largest one so that the
                // largest becomes 1. For example, 2 and 4 both become 3, and with a largest entry
                // of 6 they end up as 0.5.
                int cnt = m.rows();
                for (int i = 0; i < cnt; i++)
                {
                        for (int j = i + 1; j < cnt; j++)
                        {
                                double v1 = m.get(i, j);
                                double v2 = m.get(j, i);
                                m.set(j, i, (v1 + v2) / 2.0);
                                m.set(i, j, (v1 + v2) / 2.0);
                        }
                }
                for (int i = 0; i < cnt; i++)
                        m.set(i, i, 0.0);

                double max = 0.0;
                for (int i = 0; i < cnt; i++)
                {
                        for (int j = 0; j < cnt; j++)
                        {
                                double v = m.get(i, j);
                                max = (v > max) ? v : max;
                        }
                }
                for (int i = 0; i < cnt; i++)
                {
                        for (int j = 0; j < cnt; j++)
                                m.set(i, j, m.get(i, j) / max);
                }
        }

        //  --- make_diagonal ---

        public static void make_diagonal(matrix L)
        {
                // Checks L without changing it: for each row it adds the diagonal entry to the sum
                // of the off-diagonal entries, and prints the row index and difference when the
                // absolute result exceeds 0.00001. This is the zero row sum that the Laplacians
                // built here have.
                int cnt = L.rows();
                for (int i = 0; i < cnt; i++)
                {
                        int j = i;
                        double v = 0;
                        for (int k = 0; k < cnt; k++)
                        {
                                if (k != i)
                                        v += L.get(i, k);
                        }
                        double d = Math.abs(L.get(i, j) + v);
                        if (d > 0.00001)
                          System.out.println("i="+i+", diff="+d);
                }
        }

        // --- make LW ---

        public static class MakeLw extends SmpRunner
        {
                matrix m,
                        lw;
                int cnt;

                public MakeLw (matrix _m, matrix _lw)
                {
                        m = _m;
                        lw = _lw;
                        cnt = m.rows();
                }

                @Override
                public void process(int first, int last)
                {
                        // Pairs each row in first..last-1 with every later row. Each weight omega
                        // = 1/d², or 0 when d is 0, goes negated into both off-diagonal cells and
                        // is added to both rows' diagonals, so every row sums to zero. With d01 =
                        // 1 and d02 = 2, row 0 gets -1 and -0.25 off the diagonal and 1.25 on it.
                        int i = first;
                        int j;
                        // The partner j is always greater than i, so only rows from first upward
                        // are touched; the cache is therefore offset by first and sized cnt -
                        // first.
                        double[] cache = new double[cnt - first];

                        for (i = first; i < last; i++)
                        {
                                for (j = i + 1; j < cnt; j++)
                                {
                                        double d = m.get(i, j);
                                        double omega = inv(d * d);
                                        lw.set(i, j, -omega);
                                        lw.set(j, i, -omega);
                                        cache[i - first] += omega;
                                        cache[j - first] += omega;
                                }
                        }

                        // Diagonal cells are shared with other row ranges, so the partial sums are
                        // added under a lock on lw rather than written directly.
                        synchronized (lw)
                        {
                                for (i = first; i < cnt; i++)
                                        lw.set(i, i, lw.get(i, i) + cache[i - first]);
                        }
                }
        }

        public static matrix make_lw(matrix m)
        {
                int cnt = m.rows();
                matrix lw = new matrix(cnt, cnt);

                // Below 10000 cells the work is run with the single flag set.
                boolean single = (cnt * m.cols() < 10000);

                // The diagonal must start at 0 because process only adds to it.
                for (int i = 0; i < cnt; i++)
                        lw.set(i, i, 0);

                new MakeLw(m, lw).run(0, cnt, single);

                return lw;
        }

        //  --- inv ---

        public static double inv(double x)
        {
                // Returns 0 instead of infinity for a zero input, so zero target distances and
                // coincident points contribute zero weight.
                return (x == 0) ? 0 : 1 / x;
        }

        // --- stress function

        public static class StressFunc extends SmpRunner
        {
                matrix x,
                        m;
                double ar,
                        stress;
                int cnt;

                public StressFunc (matrix _x, matrix _m, double _ar)
                {
                        x = _x;
                        m = _m;
                        ar = _ar;
                        stress = 0.0;
                        cnt = x.rows();
                }

                @Override
                public void process(int i, int last)
                {
                        // Sums omega·(dist − d)² over each pair with i in the range and j after
                        // it, where omega = 1/d² and dist is the distance between rows i and j of
                        // x after the first-column difference is multiplied by ar. A target of 2
                        // with an actual distance of 3 adds 0.25·1 = 0.25.
                        double str = 0.0;
                        for (; i < last; i++)
                        {
                                double xi = x.get(i, 0);
                                double yi = x.get(i, 1);
                                for (int j = i + 1; j < cnt; j++)
                                {
                                        double d = m.get(i, j);
                                        double omega = inv(d * d);

                                        double xj = x.get(j, 0);
                                        double yj = x.get(j, 1);

                                        double xs = ar * (xj - xi);
                                        double ys = yj - yi;

                                        double dist = Math.abs(matrix.hypot(xs, ys));

                                        double val = (dist - d);
                                        str += omega * val * val;
                                }
                        }
                        // Several ranges add to the same total, so each call's partial sum is
                        // folded in under a lock on this instance.
                        synchronized (this) { stress += str; }
                }
        }

        public static double stress(matrix x, matrix m, double ar)
        {
                StressFunc sf = new StressFunc(x, m, ar);

                // The single flag comes from m's size, while the range covers x's rows.
                boolean single = (m.rows() * m.cols() < 10000);

                sf.run(0, x.rows(), single);
                return sf.stress;
        }

        // --- make LZ ---

        public static class MakeLz extends SmpRunner
        {
                /**
                 * These fields are static, so each construction replaces the values that process
                 * reads for every instance.
                 */
                static matrix lz,
                        z,
                        m;
                static int cnt;
                static double ar;

                public MakeLz (matrix _lz, matrix _z, matrix _m, double _ar)
                {
                        lz = _lz;
                        z = _z;
                        m = _m;
                        ar = _ar;
                        cnt = z.rows();
                }

                @Override
                public void process(int first, int last)
                {
                        int i, j;
                        double[] cache = new double[cnt - first];
                        double sum = 0;

                        // For each pair, the off-diagonal value is -(1/d)·(1/dist), where dist is
                        // the aspect-scaled distance between current positions and each reciprocal
                        // is 0 for a zero input. The value's negation is added to both rows'
                        // diagonals, so rows sum to zero. A target of 2 at a current distance of 4
                        // gives -0.125 off the diagonal and +0.125 on each diagonal.
                        for (i = first; i < last; i++)
                        {
                                double xi = z.get(i, 0);
                                double yi = z.get(i, 1);
                                for (j = i + 1; j < cnt; j++)
                                {
                                        double xj = z.get(j, 0);
                                        double yj = z.get(j, 1);
                                        double xs = ar * (xi - xj);
                                        double ys = (yi - yj);

                                        double dist = matrix.hypot(xs, ys);
                                        double inv = inv(dist);

                                        double d = m.get(i,j);
                                        double delta = inv(d);

                                        double val = -delta * inv;

                                        lz.set(i, j, val);
                                        lz.set(j, i, val);
                                        cache[i - first] -= val;
                                        cache[j - first] -= val;
                                        sum -= val;
                                }
                        }

                        synchronized(lz) { lz_sum += sum; }

                        synchronized (lz)
                        {
                                for (i = first; i < cnt; i++)
                                        lz.set(i, i, lz.get(i, i) + cache[i - first]);
                        }
                }
        }

        private static double lz_sum = 0;

        public static matrix make_lz(matrix z, matrix m, double ar) throws Exception
        {
                int cnt = z.rows();
                matrix lz = new matrix(cnt, cnt);

                // The diagonal starts at 0 because process accumulates into it.
                for (int i = 0; i < cnt; i++)
                        lz.set(i, i, 0);

                boolean single = (cnt * z.cols() < 10000);
                lz_sum = 0;

                new MakeLz(lz, z, m, ar).run(0, cnt, single);

                // Main diagonal element is - SUM( row[i] )

                return lz;
        }

        // --- pretty number ---

        public static String pn(double x)
        {
                // Formats x as a sign, a mantissa truncated rather than rounded to three decimals,
                // then the exponent's sign and three digits. 250 is divided down to 2.5 with exp
                // 2, padded to 2.500 and printed as "+2.500+002"; 1.0 gives "+1.000+000"; an exact
                // 10 is not scaled down and gives "+10.00+000". Zero takes the fixed form
                // "+0.00e+000".
                String res = "+";
                if (x < 0.0)
                {
                        x = -x;
                        res = "-";
                }

                if (x == 0.0)
                {
                        res = res + "0.00e+000";
                }
                else
                {
                        int exp = 0;
                        while (x < 1.0)
                        {
                                x *= 10.0;
                                --exp;
                        }
                        while (x > 10.0)
                        {
                                x /= 10.0;
                                ++exp;
                        }
                        x *= 1000.0;
                        int y = (int)x;
                        x = y;
                        x /= 1000.0;

                        String frac = Double.toString(x);
                        if (frac.length() < 2)
                                frac += ".";
                        while (frac.length() < 5)
                                frac += "0";
                        if (exp < 0)
                        {
                                frac += "-";
                                exp = -exp;
                        }
                        else
                        {
                                frac += "+";
                        }
                        String e = Integer.toString(exp);
                        while (e.length() < 3)
                                e = "0" + e;

                        res = res + frac + e;
                }

                return res;
        }

        //  --- remove top ---

        public static matrix remove_top(matrix x)
        {
                // Copies rows 1 onward into a matrix one row shorter, dropping row 0, which
                // majorise_stress keeps at the origin.
                int rows = x.rows();
                int cols = x.cols();

                matrix y = new matrix(rows-1, cols);

                for (int r = 1; r < rows; r++)
                {
                        for (int c = 0; c < cols; c++)
                        {
                                double v = x.get(r,c);
                                y.set(r-1, c, v);
                        }
                }

                return y;
        }

        //  --- remove top left ---

        public static matrix remove_top_left(matrix x)
        {
                // Drops row 0 and column 0 together, turning the cnt×cnt weighted Laplacian into
                // the (cnt−1)×(cnt−1) system for the points that move.
                int rows = x.rows();
                int cols = x.cols();

                matrix y = new matrix(rows-1, cols-1);

                for (int r = 1; r < rows; r++)
                {
                        for (int c = 1; c < cols; c++)
                        {
                                double v = x.get(r,c);
                                y.set(r-1, c-1, v);
                        }
                }

                return y;
        }

        //  --- set bottom ---

        public static void set_bottom(matrix x, matrix y)
        {
                // Undoes remove_top: row r of x takes row r−1 of y, then row 0 is reset to zeros.
                // y needs at least rows−1 rows and as many columns as x.
                int rows = x.rows();
                int cols = x.cols();

                for (int r = 1; r < rows; r++)
                {
                        for (int c = 0; c < cols; c++)
                        {
                                double v = y.get(r-1,c);
                                x.set(r, c, v);
                        }
                }

                for (int c = 0; c < cols; c++)
                        x.set(0, c, 0.0);
        }

        //  --- majorise stress ---

        public static matrix majorise_stress(Logger my_logger, matrix x, matrix m, double aspect_ratio,
                                             int stability, int max_iterations)
        {
                try
                {
                        // lw depends only on the target distances, so it and its reduced form are
                        // built once, before the loop.
                        matrix lw = make_lw(m);
                        matrix lw1 = remove_top_left(lw);

                        int iter = 0;
                        double stress, stress_old;
                        // The starting stress is measured before row 0 is moved to the origin.
                        stress = stress(x, m, aspect_ratio);

                        double metric = 1.0;
                        int cols = x.cols();
                        // Row 0 is pinned at the origin. Because the Laplacians' rows sum to zero,
                        // the full system allows any shift of all points, and dropping this point
                        // removes that freedom.
                        for (int c = 0; c < cols; c++)
                                x.set(0, c, 0.0);

                        int stability_count = 0;
                        while ((stability_count < stability) && (iter < max_iterations))
                        {
                                // Lz depends on the current positions and is rebuilt every
                                // iteration. Lz·x gives the right-hand side, and lw1.solve returns
                                // new positions for rows 1 onward, which set_bottom writes back
                                // into x while keeping row 0 at zero.
                                matrix lz = make_lz(x, m, aspect_ratio);

                                matrix right = lz.times(x);

                                matrix x1 = remove_top(x);
                                matrix right1 = remove_top(right);

                                x1 = lw1.solve(right1, x1, 1.00e-60);
                                set_bottom(x, x1);

                                stress_old = stress;
                                stress = stress(x, m, aspect_ratio);
                                metric = (stress_old - stress) / stress_old;

                                // The loop ends after stability consecutive iterations whose
                                // relative change is below 0.0001 in magnitude, or after
                                // max_iterations; any larger change resets the count. With
                                // stability 3, changes of 0.00005, 0.00002 and then 0.001 leave
                                // the count at 0.
                                stability_count = (Math.abs(metric) < 0.0001) ? stability_count + 1 : 0;

                                iter += 1;

                                my_logger.log_samets("i=" + iter + ", stress=" + pn(stress)
                                        + ", metric=" + pn(metric) + ", s_c=" + stability_count + "   ");
                                // An iteration in which stress went up gets an empty logln after
                                // its progress entry.
                                if (metric < 0.0)
                                        my_logger.logln("");
                        }
                        my_logger.logln("");
                }
                catch (Exception e)
                {
                        // Any exception is logged, and x is returned as it stands; it is updated
                        // in place, so it may already hold positions from completed iterations.
                        my_logger.log_stacktrace(e);
                }
                return x;
        }

}
