/*
 * Runs a subclass's process(first, last) over the index range off to cnt, either in blocks on the
 * ParallelProcessor pool or in one direct call on a single CPU or when asked. SmpProd cuts the
 * range into blocks, and each SmpProc runs one. Results go to a counting DummyConsumer, and run
 * waits for every block before rethrowing any exception a block caught.
 */
package net.os10000.bldsys.mod_concurrent;

public abstract class SmpRunner {

    /**
     * blockdiv sets roughly how many blocks there are: with 4 CPUs it is 10, so a range ending at
     * 1000 is cut into blocks of 100.
     */
    static int cpus = Runtime.getRuntime().availableProcessors(), blockdiv = 2 * (cpus + 1);

    /**
     * last is exclusive; in single mode the call is process(off, cnt).
     */
    public abstract void process(int first, int last);

    public class SmpProc implements ParallelProcessor.Callable {

        int first, last;

        public SmpProc(int first, int last) {
            this.first = first;
            this.last = last;
        }

        public Object call() {

            try {
                process(first, last);
            } catch(Exception e) {
                e.printStackTrace();
                // Recorded for run to rethrow; a later failure replaces an earlier one.
                failure = e;
            }

            return this;
        }
    }

    public class SmpProd implements ParallelProcessor.Producer {

        int off, cnt, blocksize;

        public SmpProd(int off, int cnt) {
            this.off = off;
            this.cnt = cnt;
            // Block size comes from cnt, the end of the range, not its length, and is at least 1:
            // cnt = 5 gives blocks of one index.
            blocksize = cnt / blockdiv;

            if(blocksize < 1) {
                blocksize = 1;
            }
        }

        public ParallelProcessor.Callable get() {
            ParallelProcessor.Callable res = null;

            if(off < cnt) {
                int first = off;
                off += blocksize;

                // The last block is clamped to cnt: with blocksize 100 and cnt 1005 it is 1000 to
                // 1005.
                if(off > cnt) {
                    off = cnt;
                }

                res = new SmpProc(first, off);
            }

            return res;
        }

        public String stats(int statswidth) {
            // Blocks handed out so far, e.g. off 300 with blocksize 100 gives blk=3.
            int blk = off / blocksize;
            return "blk=" + blk;
        }
    }

    private static boolean info = false;
    Exception failure = null;

    public void run(int off, int cnt, boolean single) {

        if(cpus == 1) {
            single = true;

            if(!info) {
                info = true;
                System.out.println("\nSmpRunner in single-cpu mode");
            }
        }

        if(single) {
            process(off, cnt);
        } else {
            // Passes a null logger. If no pool exists yet, it is created with one more thread than
            // there are CPUs; otherwise the existing pool is shared.
            ParallelProcessor.Processor proc = ParallelProcessor.process(null, new SmpProd(off, cnt), ParallelProcessor.dummy_cns(), 1, 1, 10);
            proc.wait_until_done();

            // Wraps the recorded exception so the caller sees a block's failure after all blocks
            // have run.
            if(failure != null) {
                throw new RuntimeException(failure);
            }
        }
    }
}
