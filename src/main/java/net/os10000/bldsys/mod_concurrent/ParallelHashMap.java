/*
 * A ConcurrentHashMap under another name, adding no members.
 */
package net.os10000.bldsys.mod_concurrent;

import java.util.concurrent.ConcurrentHashMap;

public class ParallelHashMap extends ConcurrentHashMap {


}
