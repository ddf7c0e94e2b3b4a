/*
 * Turns the dismantle skill into a held cast for players on the server. The per-tick call advances
 * a counter in the player's persistent data. On every second tick it fires the native
 * DismantleProcedure with some data fields temporarily overwritten, charging curse power from the
 * second shot on. A thread-local flag is set around that native call, so any handle call made
 * meanwhile on the same thread returns false and leaves it to native handling. The cast ends by
 * clearing "skill" and the gesture active flag.
 */
package com.obsadex.jujutsuslop.dismantle;

import com.obsadex.jujutsuslop.progression.PlayerProgression;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.DismantleProcedure;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

/** Server-side held dismantle casting that fires the native projectile every few ticks. */
public final class DismantleCasting {
    /**
     * Shots fire at ticks 0, 2, 4 and so on, so with MAX_TICKS at 60 a full hold gives up to 30
     * shots.
     */
    public static final int INTERVAL = 2;
    public static final int MAX_TICKS = 60;
    /**
     * Charged per shot after the first and scaled by the player's progression cost factor in the
     * affordability check.
     */
    public static final double CONTINUATION_COST = 18.0D;

    /**
     * Per thread, and removed in the finally block so the flag never outlives the native call.
     */
    private static final ThreadLocal<Boolean> NATIVE_SHOT = ThreadLocal.withInitial(() -> Boolean.FALSE);

    private DismantleCasting() {}

    public static boolean nativeShot() {
        return NATIVE_SHOT.get();
    }

    /** Returns true when this call took over the skill for players; false leaves it to the native handling. */
    public static boolean handle(LevelAccessor world, Entity entity) {
        if (!(entity instanceof Player) || nativeShot()) {
            return false;
        }
        CompoundTag persistent = entity.getPersistentData();
        if (persistent.m_128459_("cnt6") > 0.0D) {
            return false;
        }
        // On a non-server player the call reports it was handled but does nothing.
        if (!(entity instanceof ServerPlayer player)) {
            return true;
        }

        // Only one handled call per game tick.
        long tickStamp = player.m_9236_().m_46467_();
        // The stamp is the level's game time; a second call in the same tick returns without
        // advancing the counter twice.
        if (persistent.m_128441_("jslop_dismantle_call")
                && persistent.m_128454_("jslop_dismantle_call") == tickStamp) {
            return true;
        }
        persistent.m_128356_("jslop_dismantle_call", tickStamp);

        int tick = (int) persistent.m_128459_("cnt1");
        boolean held = persistent.m_128471_("PRESS_Z");
        // At tick 0 an unset PRESS_Z does not end the cast, so a tap still fires one shot before
        // the check after the shot ends it.
        if (!player.m_6084_() || (tick > 0 && !held) || tick >= MAX_TICKS) {
            end(player);
            return true;
        }

        if (tick % INTERVAL == 0) {
            // The first shot is free; a later shot the player cannot pay for ends the cast before
            // firing.
            if (tick > 0 && !pay(player)) {
                end(player);
                return true;
            }
            // These saved values are restored in finally, so the player's state survives even if
            // the native procedure throws.
            double savedMode = persistent.m_128459_("cnt6");
            double savedGesture = persistent.m_128459_("cnt7");
            double savedCharge = persistent.m_128459_("cnt8");
            persistent.m_128347_("cnt1", 4.0D);
            persistent.m_128347_("cnt6", 0.0D);
            persistent.m_128347_("cnt7", 2.0D);
            persistent.m_128347_("cnt8", 0.0D);
            persistent.m_128379_("PRESS_Z", false);
            NATIVE_SHOT.set(true);
            try {
                DismantleProcedure.execute(world, player.m_20185_(), player.m_20186_(), player.m_20189_(), player);
            } finally {
                NATIVE_SHOT.remove();
                persistent.m_128379_("PRESS_Z", held);
                persistent.m_128347_("cnt6", savedMode);
                persistent.m_128347_("cnt7", savedGesture);
                persistent.m_128347_("cnt8", savedCharge);
            }
        }

        // Example: tick 59 fires nothing, since 59 is odd, and becomes 60, which reaches MAX_TICKS
        // and ends below.
        persistent.m_128347_("cnt1", (double) (tick + 1));
        // Reapplied every handled tick with at least a one-tick duration, taken from
        // COOLDOWN_TICKS.
        player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME.get(),
                Math.max(1, (int) persistent.m_128459_("COOLDOWN_TICKS")), 0, false, false));
        // Ends within this tick instead of waiting for the next call when the key is released or
        // the limit is hit.
        if (!held || tick + 1 >= MAX_TICKS) {
            end(player);
        }
        return true;
    }

    private static boolean pay(ServerPlayer player) {
        if (player.m_7500_()) {
            return true;
        }
        JujutsucraftModVariables.PlayerVariables variables = player
                .getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY).orElse(null);
        // Without the capability the player cannot pay, which ends the cast.
        if (variables == null) {
            return false;
        }
        double costFactor = PlayerProgression.costFactor(player);
        // A pending negative change counts against current power, scaled by the factor, while a
        // positive one is ignored; e.g. power 30, change -10 and factor 1.5 give 15, below the
        // required 27, so the shot is refused.
        double available = variables.PlayerCursePower + Math.min(0.0D, variables.PlayerCursePowerChange) * costFactor;
        if (available < CONTINUATION_COST * costFactor) {
            return false;
        }
        variables.PlayerCursePowerChange -= CONTINUATION_COST;
        variables.syncPlayerVariables(player);
        return true;
    }

    private static void end(ServerPlayer player) {
        player.getPersistentData().m_128347_("skill", 0.0D);
        player.getPersistentData().m_128379_(DismantleGestures.ACTIVE, false);
    }
}
