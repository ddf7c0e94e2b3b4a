/*
 * Adds two counters to the threaded light engine and exposes them through the ShrineLightWork
 * interface. Each light task submitted while ShrineTerrain.isEditing() is true raises both
 * counters, and the task is wrapped so that pending drops once it finishes; submitted only ever
 * grows. For example, three tasks queued during an edit, with one finished, read as submitted 3
 * and pending 2.
 */
package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.shrine.ShrineLightWork;
import com.obsadex.jujutsuslop.shrine.ShrineTerrain;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.server.level.ThreadedLevelLightEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Counts light tasks submitted while shrine terrain is being edited, and how many
 * of them are still pending.
 */
@Mixin(ThreadedLevelLightEngine.class)
public abstract class ShrineLightWorkMixin implements ShrineLightWork {
	/**
	 * Atomic counters, so increments at submit time and decrements when a task finishes stay
	 * consistent if they happen on different threads.
	 */
	@Unique private final AtomicInteger jslop$pending = new AtomicInteger();
	@Unique private final AtomicLong jslop$submitted = new AtomicLong();

	@Override public int jslop$pendingShrineLightTasks() {
		return jslop$pending.get();
	}

	@Override public long jslop$submittedShrineLightTasks() {
		return jslop$submitted.get();
	}

	@ModifyVariable(method = "addTask(IILjava/util/function/IntSupplier;Lnet/minecraft/server/level/ThreadedLevelLightEngine$TaskType;Ljava/lang/Runnable;)V",
			at = @At("HEAD"), argsOnly = true)
	private Runnable jslop$trackDemolition(Runnable task) {
		if (!ShrineTerrain.isEditing()) return task;
		jslop$pending.incrementAndGet();
		jslop$submitted.incrementAndGet();
		return () -> {
			try {
				task.run();
			} finally {
				// Decrementing in finally keeps pending correct even when the wrapped task throws.
				jslop$pending.decrementAndGet();
			}
		};
	}
}
