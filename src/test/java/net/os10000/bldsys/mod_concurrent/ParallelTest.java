/*
 * Tests the concurrency module: the demo Server.main, ParallelProcessor.process with a counting
 * producer and a collecting consumer, and SmpRunner covering a range of indices. Output is
 * captured by swapping the static Logger.out and restoring it in finally. The processor must hand
 * every task's result to the consumer once, in any order, then a single null, and a task that
 * throws is left out.
 */
package net.os10000.bldsys.mod_concurrent;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.os10000.bldsys.lib_logger.Logger;

import org.junit.Test;

public class ParallelTest
{
    @Test(timeout = 300000)
    public void server_main_prints_the_sum_and_done() throws Exception
    {
        PrintStream console = Logger.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        Logger.out = new PrintStream(captured, true);
        try
        {
            Server.main(new String[0]);
            // the consumer is handed its closing null on its own thread, maybe after main's "done."
            for (int i = 0; i < 50 && !captured.toString().contains("s=49995000"); i++) Thread.sleep(100);
        }
        finally { Logger.out = console; }

        String out = captured.toString();
        assertTrue(out, out.contains("src: i="));
        // 49995000 is the sum of 0 to 9999, that is 9999 times 10000 divided by 2.
        assertTrue(out, out.contains("s=49995000\n"));
        assertTrue(out, out.contains("done.\n"));
    }

    static class Counter implements ParallelProcessor.Producer
    {
        int i = 0, fail = -1;

        public ParallelProcessor.Callable get()
        {
            // Returning null tells the processor there are no more tasks; the counter stops after
            // 1000 of them.
            if (i == 1000) return(null);
            final int x = i++;
            // The task numbered fail throws instead of answering; the default of -1 means no task
            // fails.
            if (x == fail) return(new ParallelProcessor.Callable() { public Object call() { throw new RuntimeException("task " + x); } });
            return(new ParallelProcessor.Callable() { public Object call() { return(new Integer(x)); } });
        }

        public String stats(int statswidth) { return("i=" + i); }
    }

    static class Collector implements ParallelProcessor.Consumer
    {
        /**
         * A synchronized list, so results added from more than one thread are not lost.
         */
        List got = Collections.synchronizedList(new ArrayList());

        public void put(Object o) { got.add(o); }

        public String stats(int statswidth) { return("got=" + got.size()); }
    }

    @Test(timeout = 60000)
    public void process_hands_every_result_once_then_null() throws Exception
    {
        Collector dst = new Collector();
        ParallelProcessor.Processor p = ParallelProcessor.process(new Logger(null), new Counter(), dst, 1, 1, 10);
        p.wait_until_done();
        // Joining the fetcher thread makes sure the closing null has been handed over before the
        // list is checked.
        p.fetcher_obj.join();

        // 1000 results plus the closing null give 1001 entries, with the null last.
        assertEquals(1001, dst.got.size());
        assertNull(dst.got.get(1000));
        // Results can arrive in any order, so they are sorted before comparing with 0 to 999.
        List ints = new ArrayList(dst.got.subList(0, 1000));
        Collections.sort(ints);
        for (int i = 0; i < 1000; i++) assertEquals(new Integer(i), ints.get(i));

        // a task that fails is logged and left out; the others still come, then null
        Counter src = new Counter();
        src.fail = 500;
        dst = new Collector();
        p = ParallelProcessor.process(new Logger(null), src, dst, 1, 1, 10);
        p.wait_until_done();
        p.fetcher_obj.join();
        // With task 500 dropped, 999 results plus the null give 1000 entries, and the null sits at
        // index 999.
        assertEquals(1000, dst.got.size());
        assertFalse(dst.got.contains(new Integer(500)));
        assertNull(dst.got.get(999));
    }

    static class Marker extends SmpRunner
    {
        int[] hits = new int[5000];

        /**
         * Counts one hit for each index from first up to, but not including, last.
         */
        public void process(int first, int last)
        {
            for (int i = first; i < last; i++) synchronized (this) { hits[i]++; }
        }
    }

    @Test(timeout = 60000)
    public void smp_runner_covers_each_index_once_single_and_parallel()
    {
        boolean[] modes = { true, false };
        for (int m = 0; m < 2; m++)
        {
            Marker r = new Marker();
            r.run(7, 4990, modes[m]);
            // Indices 7 to 4989 must be hit exactly once and all others never, in single and in
            // parallel mode alike.
            for (int i = 0; i < 5000; i++) assertEquals("single=" + modes[m] + " i=" + i, (i >= 7 && i < 4990) ? 1 : 0, r.hits[i]);
        }
    }
}
