/*
 * Runs a Producer's tasks on a shared fixed thread pool and passes their results to a Consumer,
 * with one thread submitting and one fetching. Both threads meet in a Processor whose counter
 * tracks tasks submitted but not yet taken, caps them at 100, and makes either side poll with
 * sleeps. A null from the producer ends submission; once every counted result is taken, the
 * consumer receives a null and wait_until_done returns. The pool and completion service are
 * static, so init_threadpool must run first and all Processors share them.
 */
package net.os10000.bldsys.mod_concurrent;

import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

import net.os10000.bldsys.lib_logger.FastPad;
import net.os10000.bldsys.lib_logger.Logger;

/*
 * This package provides a parallel-processor for CPUs. Tasks are handed over as Callable objects and distributed over
 * a thread-pool sized from the number of available CPUs of the hosting machine. Tasks are submitted in the same order
 * as they're got from the producer; results are handed to the consumer in the order in which they complete.
 *
 */
public class ParallelProcessor {

    /**
     * Marker subtype of the standard Callable; Producer and Processor accept only this type.
     */
    public interface Callable extends java.util.concurrent.Callable {

    }

    /**
     * Pool size set by the first init_threadpool, 0 before that. es and ecs are null until then
     * and again after shutdown_threadpool.
     */
    public static int threads = 0;
    public static ExecutorService es = null;
    public static ExecutorCompletionService ecs = null;

    private static interface StatSource {

        String stats(int statswidth);
    }

    /**
     * Thread that also answers stats by delegating. The argument must also be Runnable, or the
     * cast throws ClassCastException.
     */
    public static class StatThread extends Thread implements StatSource {

        StatSource x;

        public StatThread(StatSource x) {
            super((Runnable)x);
            this.x = x;
        }

        public String stats(int statswidth) {
            return x.stats(statswidth);
        }
    }

    /**
     * get returns the next task, or null when there are no more; the submitter stops at the first
     * null.
     */
    public static interface Producer extends StatSource {

        public Callable get();
    }

    /**
     * put receives each result in completion order, and finally one null that marks the end.
     */
    public static interface Consumer extends StatSource {

        public void put(Object o);
    }

    public static class DummyConsumer implements Consumer {

        /**
         * Counts every put, the closing null included, so after n tasks it reads n + 1.
         */
        long doc = 0;

        public void put(Object o) {
            doc ++;
        }

        public String stats(int statswidth) {
            return "doc=" + doc;
        }
    }

    public static class Processor {

        public final static int STATE_WAITING = 0;
        public final static int STATE_RUNNING = 1;
        public final static int STATE_FINISHING = 2;
        public final static int STATE_FINISHED = 3;
        public final static int ACTION_DO = 0;
        public final static int ACTION_DELAY = 1;
        public final static int ACTION_CLOSE = 2;
        public final static int OP_PUT = 0;
        public final static int OP_GET = 1;
        public final static int OP_CLOSE = 2;

        /**
         * Shared by submitter and fetcher; cnt is the number of tasks submitted but not yet taken.
         * state starts WAITING, the first put makes it RUNNING, close makes it FINISHING, and the
         * get that then finds cnt at 0 makes it FINISHED.
         */
        public static class counter {

            public long msec;
            public Semaphore sema;
            public int cnt = 0, max;
            public int state = STATE_WAITING;

            public counter(int max, long msec) {
                this.max = max;
                this.msec = msec;
                sema = new Semaphore(1);
                // Takes the only permit at once, so wait_until_done blocks until the finishing get
                // releases it.
                sema.acquireUninterruptibly();
            }

            /**
             * Applies one operation atomically and returns DO, DELAY or CLOSE without waiting;
             * change does the waiting.
             */
            public int int_change(int x) {
                int res = ACTION_DELAY;

                synchronized(this) {
                    switch(x) {
                    case OP_PUT:
                        // At max unfetched tasks (100 from Processor), the submitter is held back
                        // until the fetcher takes one.
                        if(cnt < max) {
                            state = STATE_RUNNING;
                            res = ACTION_DO;
                            cnt ++;
                        } else {
                            res = ACTION_DELAY;
                        }

                        break;

                    case OP_GET:
                        switch(state) {
                        // Nothing has been submitted yet, so the fetcher polls instead of blocking
                        // in take.
                        case STATE_WAITING:
                            res = ACTION_DELAY;
                            break;

                        case STATE_FINISHING:
                            // Drains the remaining results after close. Only when cnt reaches 0
                            // does it finish, release the semaphore and tell the fetcher to stop.
                            if(cnt > 0) {
                                res = ACTION_DO;
                                cnt --;
                            } else {
                                state = STATE_FINISHED;
                                res = ACTION_CLOSE;
                                sema.release();
                            }

                            break;

                        case STATE_FINISHED:
                            if(cnt > 0) {
                                res = ACTION_DO;
                                cnt --;
                            } else {
                                res = ACTION_DELAY;
                            }

                            break;

                        default:
                            if(cnt > 0) {
                                res = ACTION_DO;
                                cnt --;
                            } else {
                                res = ACTION_DELAY;
                            }
                        }

                        break;

                    default:
                        // Any other operation counts as OP_CLOSE: the state becomes FINISHING
                        // whatever it was, and the caller returns at once.
                        state = STATE_FINISHING;
                        res = ACTION_CLOSE;
                    }
                }

                return res;
            }

            /**
             * Retries every msec milliseconds while the answer is DELAY, so it returns only DO or
             * CLOSE. An interrupted sleep is ignored and the loop continues.
             */
            public int change(int x) {
                int action = int_change(x);

                while(action == ACTION_DELAY) {
                    try {
                        Thread.sleep(msec);
                    } catch(Exception e) {
                    }

                    action = int_change(x);
                }

                return action;
            }

            public int put() {
                return change(OP_PUT);
            }

            public int get() {
                return change(OP_GET);
            }

            public int close() {
                return change(OP_CLOSE);
            }
        }

        /**
         * process sets the two StatThreads and the stats thread reads them; either may be null,
         * which shows as blank stats.
         */
        public counter ct;
        Thread stats_obj;
        StatThread submitter_obj;
        StatThread fetcher_obj;
        Logger l;

        public Processor(Logger l, long msec) {
            // At most 100 unfetched tasks.
            ct = new counter(100, msec);
            stats_obj = null;
            this.l = l;
        }

        /**
         * Submits first and counts after, so while 100 tasks are unfetched the submitter waits in
         * ct.put with one more task already on the pool. A null closes input and must come after
         * the last task.
         */
        public void put(Callable c) {

            if(c == null) {
                ct.close();
            } else {
                ParallelProcessor.ecs.submit(c);
                ct.put();
            }
        }

        /**
         * Returns the next completed result, or null once closed and drained. take blocks until
         * some task finishes; the counter has just confirmed that one is outstanding.
         */
        public Object get() {
            Object o = null;
            int action = ct.get();

            switch(action) {
            case ACTION_DO:

                try {
                    o = ParallelProcessor.ecs.take().get();
                } catch(Exception e) {
                    l.log_stacktrace(e);
                    o = get();      // a failed task has no result: hand on the next one, not the closing null
                }

                break;

            case ACTION_CLOSE:
                o = null;
                break;

            // change never returns DELAY, so only DO and CLOSE are expected.
            default:
                l.log_samets("processor.get() -- you should never have got here!");
                break;
            }

            return o;
        }

        /**
         * Logs one status line per regular_sleep interval until the counter reaches FINISHED. If
         * fnl is set, it then logs a last line ending in a newline.
         */
        private class statsrunner implements Runnable {

            Processor p;
            boolean fnl;
            int statswidth;
            FastPad space_pad, dot_pad;

            public statsrunner(Processor p, int statswidth, boolean fnl) {
                this.p = p;
                this.fnl = fnl;
                this.statswidth = statswidth;
                space_pad = new FastPad(statswidth, " ");
                dot_pad = new FastPad(statswidth, ".");
            }

            private String getstring(StatSource s) {
                String res = s == null ? "" : s.stats(statswidth);
                // Pads to statswidth and cuts to exactly that many characters so the columns line
                // up.
                return space_pad.rpad(res, statswidth).substring(0, statswidth);
            }

            public void logline(String term) {
                String src = getstring(p.submitter_obj), dst = getstring(p.fetcher_obj);
                l.log_samets("threads=" + threads + ", q_len=" + p.ct.cnt + " src: " + src + " dst: " + dst + term);
            }

            public void run() {

                while(p.ct.state != STATE_FINISHED) {
                    logline("");
                    l.regular_sleep();
                }

                if(fnl) {
                    logline("\n");
                }
            }
        }

        /**
         * Optional; starts the stats thread. Setting stats_obj also makes wait_until_done log an
         * empty line at the end.
         */
        public void start_stats(int statswidth, boolean fnl) {
            stats_obj = new Thread(new statsrunner(this, statswidth, fnl));
            stats_obj.start();
        }

        /**
         * Blocks until the fetcher's finishing get releases the permit. The permit is not given
         * back, so only one call per Processor returns.
         */
        public void wait_until_done() {
            ct.sema.acquireUninterruptibly();

            if(stats_obj != null) {
                l.logln("");
            }
        }
    }

    private static class submitter implements Runnable, StatSource {

        Processor p;
        Producer src;

        public submitter(Processor p, Producer src) {
            this.p = p;
            this.src = src;
        }

        public void run() {

            // The null is passed on too, which closes the counter, and then the loop ends.
            while(true) {
                Callable c = src.get();
                p.put(c);

                if(c == null) {
                    break;
                }
            }
        }

        public String stats(int statswidth) {
            return src.stats(statswidth);
        }
    }

    private static class fetcher implements Runnable, StatSource {

        Processor p;
        Consumer dst;

        public fetcher(Processor p, Consumer dst) {
            this.p = p;
            this.dst = dst;
        }

        public void run() {

            // The closing null also reaches the consumer before the thread exits.
            while(true) {
                Object o = p.get();
                dst.put(o);

                if(o == null) {
                    break;
                }
            }
        }

        public String stats(int statswidth) {
            return dst.stats(statswidth);
        }
    }

    /**
     * Only the first call, or the first after shutdown_threadpool, creates the pool; increment 2
     * and factor 1 on 8 CPUs gives 10 threads. Arguments to later calls are ignored.
     */
    public static void init_threadpool(int increment, int factor) {

        if(es == null) {
            int cpus = Runtime.getRuntime().availableProcessors();
            threads = increment + factor * cpus;
            es = Executors.newFixedThreadPool(threads);
            ecs = new ExecutorCompletionService(es);
        }
    }

    /**
     * es.shutdown refuses new tasks but lets submitted ones finish; the next init_threadpool
     * builds a new pool.
     */
    public static void shutdown_threadpool() {
        ecs = null;

        if(es != null) {
            es.shutdown();
        }

        es = null;
    }

    public static Consumer dummy_cns() {
        return new DummyConsumer();
    }

    /**
     * Starts a submitter thread for src and a fetcher thread for dst and returns at once;
     * wait_until_done blocks until the end. A null dst makes the JVM exit with status 1. With a
     * null src nothing submits, so the caller must feed p.put and end with put(null).
     */
    public static Processor process(Logger l, Producer src, Consumer dst, int increment, int factor, long msec) {
        init_threadpool(increment, factor);
        Processor p = new Processor(l, msec);

        if(src != null) {
            p.submitter_obj = new StatThread(new submitter(p, src));
            p.submitter_obj.start();
        }

        if(dst != null) {
            p.fetcher_obj = new StatThread(new fetcher(p, dst));
            p.fetcher_obj.start();
        } else {
            l.log_samets("you cannot use a null Consumer for ParallelProcessor.process().");
            System.exit(1);
        }

        return p;
    }
}
