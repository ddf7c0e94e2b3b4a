// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import net.minecraft.util.profiling.ProfilerFiller;

@FunctionalInterface
public interface PreparableReloadListener {
    CompletableFuture<Void> m_5540_(PreparationBarrier barrier, ResourceManager manager, ProfilerFiller prepare, ProfilerFiller apply, Executor background, Executor game);
    default void reloadNow(ResourceManager manager) { m_5540_(CompletableFuture::completedFuture, manager, ProfilerFiller.f_18554_, ProfilerFiller.f_18554_, Runnable::run, Runnable::run).join(); }
    default String m_7812_() { return getClass().getSimpleName(); }
    interface PreparationBarrier { <T> CompletableFuture<T> m_6769_(T value); }
}
