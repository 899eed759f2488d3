/*
 * Demonstrates ParallelProcessor: 10000 tasks each return their index and the consumer adds the
 * results. main runs them on 2 + CPU-count threads, polling every 500 ms with 30-character stats
 * columns. The expected sum 0 + 1 + … + 9999 = 49995000 is logged when the closing null arrives.
 */
package net.os10000.bldsys.mod_concurrent;

import net.os10000.bldsys.lib_logger.Logger;
import net.os10000.bldsys.lib_properties.Properties;

public class Server {

    /**
     * Used by producer and consumer for logging; main sets it before they run.
     */
    public static Logger l;

    public static class myProcessor implements ParallelProcessor.Callable {

        long x;

        public myProcessor(long x) {
            this.x = x;
        }

        public Object call() {
            return new Long(x);
        }
    }

    public static class Producer implements ParallelProcessor.Producer {

        int i = 0;

        public ParallelProcessor.Callable get() {
            // Hands out indices 0 to 9999, then null on every later call.
            myProcessor mp = (i < 10000) ? new myProcessor(i ++) : null;

            if(mp == null) {
                l.log_same("all produced.\n");
            }

            return mp;
        }

        public String stats(int statswidth) {
            return "i=" + i;
        }
    }

    public static class Consumer implements ParallelProcessor.Consumer {

        long s = 0;

        public void put(Object o) {

            if(o == null) {
                l.log_same("s=" + s + "\n");
            } else {
                Long value = (Long)o;
                s += value.longValue();
            }
        }

        public String stats(int statswidth) {
            return "s=" + s;
        }
    }

    public static void main(String[] args) {
        Properties.load("mod_concurrent.properties");
        l = new Logger(null);
        Producer src = new Producer();
        Consumer dst = new Consumer();
        ParallelProcessor.Processor p = ParallelProcessor.process(l, src, dst, 2, 1, 500);
        p.start_stats(30, true);
        p.wait_until_done();
        // Pool threads are non-daemon, so the pool is shut down once processing has ended.
        ParallelProcessor.shutdown_threadpool();
        l.logln("done.");
    }
}
