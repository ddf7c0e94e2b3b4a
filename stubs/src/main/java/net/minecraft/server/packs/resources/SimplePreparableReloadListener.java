// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import net.minecraft.util.profiling.ProfilerFiller;

public abstract class SimplePreparableReloadListener<T> implements PreparableReloadListener {
    protected abstract T m_5944_(ResourceManager manager, ProfilerFiller profiler);
    protected abstract void m_5787_(T value, ResourceManager manager, ProfilerFiller profiler);
    @Override public final CompletableFuture<Void> m_5540_(PreparationBarrier barrier, ResourceManager manager, ProfilerFiller prepare, ProfilerFiller apply, Executor background, Executor game) {
        return CompletableFuture.supplyAsync(() -> m_5944_(manager, prepare), background).thenCompose(barrier::m_6769_).thenAcceptAsync(v -> m_5787_(v, manager, apply), game);
    }
}
