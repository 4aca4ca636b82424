/* Stand-in for the IDE platform's Pair: two values. */
package com.intellij.openapi.util;

/**
 * Two values, read through the fields first and second.
 */
public class Pair<A, B> {
    /**
     * The first value.
     */
    public final A first;
    /**
     * The second value.
     */
    public final B second;

    /**
     * Creates the pair of the two values.
     */
    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    /**
     * Creates the pair of the two values.
     */
    public static <A, B> Pair<A, B> create(A first, B second) {
        return new Pair<>(first, second);
    }
}
