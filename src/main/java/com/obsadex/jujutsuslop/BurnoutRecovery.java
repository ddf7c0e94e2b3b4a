/*
 * Runs a channelled recovery from the UNSTABLE effect, limited to five uses per 6000-tick window.
 * start checks the gamerule, the unlock, any channel in progress and the effect, counts a use and
 * schedules completion 240 ticks ahead; tick, which start also calls first, finishes the channel
 * by replacing UNSTABLE with FATIGUE that scales with the use count. All times live in persistent
 * NBT on the overworld's game time, and normalizeClock converts older level-based values once per
 * player. clone carries the use count and window to the replacement player and drops a channel in
 * progress on death.
 */
package com.obsadex.jujutsuslop;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;

public final class BurnoutRecovery {

    /**
     * Marks that the stored times already use the overworld clock.
     */
    static final String GLOBAL_CLOCK = "rct_burnout_server_clock";
    /**
     * After the fifth use, attempts in the same window are refused and the count is stored as
     * MAX_USES + 1.
     */
    public static final int MAX_USES = 5;

    private BurnoutRecovery() {}

    private static long now(ServerPlayer player) {
        // Uses the overworld's game time through the server, so the clock is the same whichever
        // dimension the player is in.
        return player.f_8924_.m_129783_().m_46467_();
    }

    // Converts stored times from the player's level clock to the overworld clock once.
    private static void normalizeClock(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        long now = now(player);
        if (!data.m_128471_(GLOBAL_CLOCK)) {
            long local = player.m_9236_().m_46467_();
            if (data.m_128441_("rct_burnout_window_start")) {
                // Elapsed time is clamped to 0–6000 ticks, so the converted start is at most one
                // window old; local 9000 with start 5000 gives elapsed 4000, and the start becomes
                // now − 4000.
                long elapsed = Math.max(0L, Math.min(6000L, local - data.m_128454_("rct_burnout_window_start")));
                data.m_128356_("rct_burnout_window_start", now - elapsed);
            }
            if (data.m_128441_("rct_burnout_recover_at"))
                data.m_128356_("rct_burnout_recover_at", now + data.m_128454_("rct_burnout_recover_at") - local);
            // Set after conversion so the conversion runs only once.
            data.m_128379_(GLOBAL_CLOCK, true);
        }
        // A window start ahead of now is pulled back to now, so elapsed time is never negative.
        if (data.m_128454_("rct_burnout_window_start") > now)
            data.m_128356_("rct_burnout_window_start", now);
    }

    public static boolean start(ServerPlayer player) {
        // Dead or spectating players are refused without a message.
        if (!player.m_6084_() || player.m_5833_()) return false;
        if (!JslopGamerules.isEnabled(player, JslopGamerules.REVERSE_CURSED_TECHNIQUE)) {
            message(player, "Technique Burnout Recovery is disabled by the server.");
            return false;
        }
        if (!RctPoints.isBurnoutRecoveryUnlocked(player)) {
            message(player, "Technique Burnout Recovery not unlocked.");
            RctPoints.sync(player);
            return false;
        }
        // tick returns true while a channel runs and on the tick it completes; completion clears
        // the flag, so that case refuses silently.
        if (tick(player)) {
            if (player.getPersistentData().m_128471_("rct_burnout_recovering"))
                message(player, "Already channeling technique recovery.");
            return false;
        }
        if (!player.m_21023_(JujutsucraftModMobEffects.UNSTABLE.get())) {
            message(player, "Your technique is not burnt out.");
            return false;
        }

        CompoundTag data = player.getPersistentData();
        long now = now(player);
        // The stored count is clamped to 0..MAX_USES + 1 before it is used.
        int uses = Math.max(0, Math.min(MAX_USES + 1, data.m_128451_("rct_burnout_uses")));
        // The window expires after 6000 ticks (five minutes) and does not slide: it restarts at
        // the first attempt after it expires.
        if (!data.m_128441_("rct_burnout_window_start")
                || now - data.m_128454_("rct_burnout_window_start") >= 6000L) {
            uses = 0;
            data.m_128356_("rct_burnout_window_start", now);
        }
        // A fourth recorded use still allows the fifth. With five recorded, each further attempt
        // applies 2400 ticks of brain damage until the window expires.
        if (uses >= MAX_USES) {
            data.m_128405_("rct_burnout_uses", MAX_USES + 1);
            player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.BRAIN_DAMAGE.get(), 2400, 0, false, true));
            message(player, "Your mind shatters. You cannot force your technique back again.");
            RctPoints.sync(player);
            return false;
        }

        // Counted at the start of the channel, so a cancelled channel still uses one.
        data.m_128405_("rct_burnout_uses", uses + 1);
        data.m_128379_("rct_burnout_recovering", true);
        // 240 ticks is the 12 seconds shown in the message.
        data.m_128356_("rct_burnout_recover_at", now + 240L);
        player.m_21195_(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get());
        message(player, "Channeling technique recovery... (12 seconds)");
        RctPoints.sync(player);
        return true;
    }

    public static boolean tick(ServerPlayer player) {
        normalizeClock(player);
        CompoundTag data = player.getPersistentData();
        if (!data.m_128471_("rct_burnout_recovering")) return false;

        int uses = data.m_128451_("rct_burnout_uses");
        // Uses outside 1..MAX_USES or a dead player cancel the channel without restoring the
        // technique.
        if (!player.m_6084_() || uses <= 0 || uses > MAX_USES) {
            clear(player);
            return false;
        }
        long remaining = data.m_128454_("rct_burnout_recover_at") - now(player);
        // Remaining time above 240 ticks cannot come from start, so it is also treated as
        // finished. Completion swaps effects only if UNSTABLE is still present; the third use
        // gives 3 × 2400 = 7200 ticks of fatigue.
        if (remaining <= 0 || remaining > 240L) {
            clear(player);
            if (player.m_21023_(JujutsucraftModMobEffects.UNSTABLE.get())) {
                player.m_21195_(JujutsucraftModMobEffects.UNSTABLE.get());
                player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.FATIGUE.get(), uses * 2400, 0, false, true));
                message(player, "Your cursed technique surges back to life.");
            }
            RctPoints.sync(player);
            return true;
        }
        return true;
    }

    /**
     * Removes only the channel keys; the use count and window stay.
     */
    private static void clear(ServerPlayer player) {
        player.getPersistentData().m_128473_("rct_burnout_recovering");
        player.getPersistentData().m_128473_("rct_burnout_recover_at");
    }

    public static void clone(ServerPlayer original, ServerPlayer replacement, boolean death) {
        // Normalizing the original first means the copied times, and the copied GLOBAL_CLOCK flag,
        // are already on the overworld clock.
        normalizeClock(original);
        CompoundTag from = original.getPersistentData();
        CompoundTag to = replacement.getPersistentData();
        for (String key : new String[] {
                GLOBAL_CLOCK, "rct_burnout_uses", "rct_burnout_window_start", "rct_burnout_unlocked"
        }) {
            if (from.m_128441_(key)) to.m_128365_(key, from.m_128423_(key).m_6426_());
        }
        // The channel state is cleared first, then restored only when the clone is not for a
        // death, so dying cancels a channel but keeps the count.
        clear(replacement);
        if (!death) {
            for (String key : new String[] {"rct_burnout_recovering", "rct_burnout_recover_at"}) {
                if (from.m_128441_(key)) to.m_128365_(key, from.m_128423_(key).m_6426_());
            }
        }
    }

    private static void message(ServerPlayer player, String text) {
        player.m_213846_(Component.m_237113_(text));
    }
}
