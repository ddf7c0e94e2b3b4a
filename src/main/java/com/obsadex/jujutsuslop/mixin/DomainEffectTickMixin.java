/*
 * Triples the shared DomainExpansionRadius map variable for a single active-tick call, for an
 * entity flagged open_domain and not claimed by ShrineEngine. The HEAD hook pushes either the
 * original radius or -1 onto a per-thread stack. The RETURN hook pops one entry and writes back
 * any saved radius, so each call restores what it changed. The map-variable class is reached by
 * reflection on every call.
 */
package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.shrine.ShrineEngine;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Triples DomainExpansionRadius in JujutsucraftModVariables.MapVariables while an
 * open domain's active tick runs, unless ShrineEngine claims the entity.
 * Push on HEAD; restore on RETURN. The stack keeps nested calls balanced.
 */
@Pseudo
@Mixin(targets = "net.mcreator.jujutsucraft.procedures.DomainExpansionOnEffectActiveTickProcedure", remap = false)
public class DomainEffectTickMixin {
    /**
     * Each thread has its own stack, so one thread never pops another's entries. A nested call
     * pushes and pops its own entry, leaving the outer entry in place.
     */
    private static final ThreadLocal<Deque<Double>> RADIUS_STACK =
            ThreadLocal.withInitial(ArrayDeque::new);

    /**
     * Every path through this method pushes exactly one entry, matching the single pop in
     * onReturn.
     */
    @Inject(method = "execute", at = @At("HEAD"), remap = false)
    private static void onHead(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        // -1 marks a call whose radius was left untouched
        if (entity == null || ShrineEngine.identity(entity)
                || !entity.getPersistentData().m_128471_("open_domain")) { RADIUS_STACK.get().push(-1.0); return; }
        try {
            Class<?> cls = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables$MapVariables");
            Object mapVars = cls.getMethod("get", LevelAccessor.class).invoke(null, world);
            Field f = cls.getField("DomainExpansionRadius");
            double original = f.getDouble(mapVars);
            RADIUS_STACK.get().push(original);
            // Example: a radius of 10 is saved as 10 and set to 30 for this tick.
            f.setDouble(mapVars, original * 3.0);
        } catch (Exception ignored) {
            // A failed reflective lookup still pushes the marker, so the stack stays balanced.
            RADIUS_STACK.get().push(-1.0);
        }
    }

    @Inject(method = "execute", at = @At("RETURN"), remap = false)
    private static void onReturn(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        Deque<Double> stack = RADIUS_STACK.get();
        if (stack.isEmpty()) return;
        double saved = stack.pop();
        // A negative entry is the untouched-call marker, so nothing is written back.
        if (saved < 0) return;
        try {
            Class<?> cls = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables$MapVariables");
            Object mapVars = cls.getMethod("get", LevelAccessor.class).invoke(null, world);
            // The saved value is written back rather than the current one divided by 3, so the
            // exact original returns.
            cls.getField("DomainExpansionRadius").setDouble(mapVars, saved);
        } catch (Exception ignored) {}
    }
}
