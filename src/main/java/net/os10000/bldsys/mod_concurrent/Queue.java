/*
 * A LinkedBlockingQueue with String put and a get that blocks until an element arrives.
 */
package net.os10000.bldsys.mod_concurrent;

import java.util.concurrent.LinkedBlockingQueue;

public class Queue extends LinkedBlockingQueue{

	public void put(String x) throws InterruptedException {
	    super.put(x);
	}

	public String get() throws InterruptedException {
	    return (String)take();
	}
}
