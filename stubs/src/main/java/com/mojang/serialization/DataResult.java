// Stand-in for the host (DataFixerUpper): only what the mod calls.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

public final class DataResult<R> {
    private final R result;
    private final String error;
    private DataResult(R result, String error) { this.result = result; this.error = error; }
    public static <R> DataResult<R> success(R result) { return new DataResult<>(result, null); }
    public static <R> DataResult<R> error(Supplier<String> message) { return new DataResult<>(null, message.get()); }
    public Optional<R> result() { return error == null ? Optional.ofNullable(result) : Optional.empty(); }
    public Optional<String> errorMessage() { return Optional.ofNullable(error); }
    public <T> DataResult<T> map(Function<? super R, ? extends T> f) { return error == null ? success(f.apply(result)) : new DataResult<>(null, error); }
    /**
     * Ignores allowPartial; errors always throw after onError, whereas DataFixerUpper may return a
     * partial result when that is allowed.
     */
    public R getOrThrow(boolean allowPartial, Consumer<String> onError) { if (error == null) return result; onError.accept(error); throw new RuntimeException(error); }
    public R resultOrPartial(Consumer<String> onError) { if (error != null) onError.accept(error); return result; }
}
