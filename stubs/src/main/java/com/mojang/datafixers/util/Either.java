// Stand-in for the host (DataFixerUpper): only what the mod calls.
package com.mojang.datafixers.util;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Equality here is identity; DataFixerUpper's Either compares the held values.
 */
public final class Either<L, R> {
    private final L left;
    private final R right;
    private final boolean isLeft;
    private Either(L left, R right, boolean isLeft) { this.left = left; this.right = right; this.isLeft = isLeft; }
    public static <L, R> Either<L, R> left(L value) { return new Either<>(value, null, true); }
    public static <L, R> Either<L, R> right(R value) { return new Either<>(null, value, false); }
    public Optional<L> left() { return isLeft ? Optional.ofNullable(left) : Optional.empty(); }
    public Optional<R> right() { return isLeft ? Optional.empty() : Optional.ofNullable(right); }
    public <T> T map(Function<? super L, ? extends T> l, Function<? super R, ? extends T> r) { return isLeft ? l.apply(left) : r.apply(right); }
    public Either<L, R> ifLeft(Consumer<? super L> c) { if (isLeft) c.accept(left); return this; }
    public Either<L, R> ifRight(Consumer<? super R> c) { if (!isLeft) c.accept(right); return this; }
    @Override public String toString() { return isLeft ? "Left[" + left + "]" : "Right[" + right + "]"; }
}
