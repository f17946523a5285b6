/* Plain stand-in for DataFixerUpper's Either: only the members this mod calls. */
package com.mojang.datafixers.util;

import java.util.function.Function;

public final class Either<L, R> {
    private final L left;
    private final R right;
    private final boolean isLeft;

    private Either(L left, R right, boolean isLeft) {
        this.left = left;
        this.right = right;
        this.isLeft = isLeft;
    }

    /**
     * Unlike DataFixerUpper's Either, this stub has no right() factory, so map never calls r.
     */
    public static <L, R> Either<L, R> left(L value) { return new Either<>(value, null, true); }

    public <T> T map(Function<? super L, ? extends T> l, Function<? super R, ? extends T> r) {
        return isLeft ? l.apply(left) : r.apply(right);
    }

    @Override
    public String toString() { return (isLeft ? "Left[" + left : "Right[" + right) + "]"; }
}
