// Stand-in for the host (Forge): only what the mod calls.
package net.minecraftforge.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.function.Supplier;

public class LazyOptional<T> {
    private static final LazyOptional<Void> EMPTY = new LazyOptional<>(null);
    private final NonNullSupplier<T> supplier;
    private T resolved;
    private boolean isValid = true;
    private final List<NonNullConsumer<LazyOptional<T>>> listeners = new ArrayList<>();

    private LazyOptional(NonNullSupplier<T> supplier) { this.supplier = supplier; }

    public static <T> LazyOptional<T> of(NonNullSupplier<T> instanceSupplier) { return instanceSupplier == null ? empty() : new LazyOptional<>(instanceSupplier); }

    @SuppressWarnings("unchecked")
    public static <T> LazyOptional<T> empty() { return (LazyOptional<T>) EMPTY; }

    @SuppressWarnings("unchecked")
    public <X> LazyOptional<X> cast() { return (LazyOptional<X>) this; }

    private T getValue() {
        if (!isValid || supplier == null) return null;
        // Resolving takes no lock here, and a null result throws NullPointerException; Forge
        // resolves under a lock and throws IllegalStateException.
        if (resolved == null) resolved = Objects.requireNonNull(supplier.get(), "LazyOptional supplier gave null");
        return resolved;
    }

    public boolean isPresent() { return supplier != null && isValid; }

    public void ifPresent(NonNullConsumer<? super T> consumer) {
        T v = getValue();
        if (v != null) consumer.accept(v);
    }

    public <U> LazyOptional<U> lazyMap(NonNullFunction<? super T, ? extends U> mapper) {
        return isPresent() ? of(() -> mapper.apply(getValue())) : empty();
    }

    public <U> Optional<U> map(NonNullFunction<? super T, ? extends U> mapper) {
        // A null mapper result gives an empty Optional here; Forge wraps it with Optional.of,
        // which throws.
        return isPresent() ? Optional.ofNullable(mapper.apply(getValue())) : Optional.empty();
    }

    public Optional<T> filter(Predicate<? super T> predicate) { return resolve().filter(predicate); }

    public Optional<T> resolve() { return isPresent() ? Optional.of(getValue()) : Optional.empty(); }

    public T orElse(T other) {
        T v = getValue();
        return v != null ? v : other;
    }

    public T orElseGet(NonNullSupplier<? extends T> other) {
        T v = getValue();
        return v != null ? v : other.get();
    }

    public <X extends Throwable> T orElseThrow(Supplier<? extends X> exceptionSupplier) throws X {
        T v = getValue();
        if (v != null) return v;
        throw exceptionSupplier.get();
    }

    public T orElseThrow() {
        T v = getValue();
        if (v == null) throw new IllegalStateException("LazyOptional is empty or invalid");
        return v;
    }

    public void addListener(NonNullConsumer<LazyOptional<T>> listener) {
        if (isPresent()) listeners.add(listener);
        else listener.accept(this);
    }

    public void invalidate() {
        if (isValid) {
            isValid = false;
            for (NonNullConsumer<LazyOptional<T>> l : new ArrayList<>(listeners)) l.accept(this);
        }
    }

    public void revive() { if (supplier != null) isValid = true; }
}
