/*
 * Iterable string collection with appends, indexed reads, a size and conversion to whole or ranged
 * arrays.
 */
package io.soft.algorithm.util;

public interface StringList extends Iterable<String> {
    boolean add(String aString);
    String get(int index);
    int size();
    String[] toStringArray();
    String[] toStringArray(int from, int to);
}
