/*
 * Holds two values in public final fields; CountTimeService and AntiAddictionSettings use it to
 * pass a tip's title and content.
 */
package com.taptap.antiaddiction.entity;

public class Tuple<A, B> {
    public final A firstParam;
    public final B secondParam;

    public Tuple(A firstParam, B secondParam) {
        this.firstParam = firstParam;
        this.secondParam = secondParam;
    }

    public static <A, B> Tuple<A, B> create(A firstParam, B secondParam) {
        return new Tuple<>(firstParam, secondParam);
    }
}
