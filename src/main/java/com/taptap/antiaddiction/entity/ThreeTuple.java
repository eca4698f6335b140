/*
 * Holds three values in final fields by adding a third to Tuple's pair; create lets the compiler
 * infer all three type arguments.
 */
package com.taptap.antiaddiction.entity;

public class ThreeTuple<A, B, C> extends Tuple<A, B> {
    public final C thirdParam;

    public ThreeTuple(A firstParam, B secondParam, C thirdParam) {
        super(firstParam, secondParam);
        this.thirdParam = thirdParam;
    }

    public static <A, B, C> ThreeTuple<A, B, C> create(A firstParam, B secondParam, C thirdParam) {
        return new ThreeTuple<>(firstParam, secondParam, thirdParam);
    }
}
