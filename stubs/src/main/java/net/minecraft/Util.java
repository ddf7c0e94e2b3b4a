// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

public final class Util {
    private Util() {}
    public static final UUID f_137441_ = new UUID(0L, 0L), NIL_UUID = f_137441_;
    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "Worker"); t.setDaemon(true); return t; });
    public static long m_137550_() { return System.nanoTime() / 1000000L; }
    public static long getMillis() { return m_137550_(); }
    public static long m_137569_() { return System.nanoTime(); }
    public static long m_137574_() { return System.currentTimeMillis(); }
    public static ExecutorService m_183991_() { return BACKGROUND; }
    /**
     * Here this is a cached pool of daemon threads that grows without bound. The game's background
     * executor is a fork-join pool sized from the processor count.
     */
    public static ExecutorService backgroundExecutor() { return BACKGROUND; }
    public static ExecutorService m_183992_() { return BACKGROUND; }
    public static <T, R> Function<T, R> m_143827_(Function<T, R> f) { Map<T, R> cache = new ConcurrentHashMap<>(); return t -> cache.computeIfAbsent(t, f); }
    public static <T, R> Function<T, R> memoize(Function<T, R> f) { return m_143827_(f); }
    public static <T, U, R> BiFunction<T, U, R> m_143821_(BiFunction<T, U, R> f) { Map<java.util.List<Object>, R> cache = new ConcurrentHashMap<>(); return (t, u) -> cache.computeIfAbsent(java.util.Arrays.asList(t, u), k -> f.apply(t, u)); }
    public static <T> T m_137469_(T value, Consumer<T> init) { init.accept(value); return value; }
    public static <T> T make(T value, Consumer<T> init) { return m_137469_(value, init); }
    public static <T> T m_137537_(Supplier<T> s) { return s.get(); }
    public static <T> T make(Supplier<T> s) { return s.get(); }
    public static String m_137492_(String type, net.minecraft.resources.ResourceLocation id) { return id == null ? type + ".unregistered_sadface" : type + "." + id.m_135827_() + "." + id.m_135815_().replace('/', '.'); }
    public static String makeDescriptionId(String type, net.minecraft.resources.ResourceLocation id) { return m_137492_(type, id); }
    public static Executor m_183988_() { return Runnable::run; }
}
