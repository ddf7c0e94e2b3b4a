/*
 * Manages a player's Open Domain ability. canUnlock checks the prerequisites, and tryUnlock spends
 * the points and sets all three flags in the player's persistent data. Once unlocked, toggle flips
 * the toggled and active flags together. sync sends the unlocked, toggled and witnessed flags to
 * that player's own client. Each path that changes state ends with a sync, so the client's copy
 * follows the server.
 */
package com.obsadex.jujutsuslop;

import com.obsadex.jujutsuslop.network.ModNetwork;
import com.obsadex.jujutsuslop.network.PacketSyncOpenDomainData;

import net.minecraft.advancements.Advancement;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.PacketDistributor;

/**
 * Unlock and toggle state for the player's Open Domain.
 * Unlock: having witnessed an open domain, jujutsucraft:sorcerer_grade_special,
 *         at least 50 refinement, 20 RP and 20 ATP available.
 * Cost:   20 RP and 20 ATP, deducted on unlock.
 */
public class OpenDomain {

    public static final String KEY_UNLOCKED = "open_domain_unlocked";
    public static final String KEY_TOGGLED  = "open_domain_toggled";
    /**
     * Both tryUnlock and toggle keep this flag equal to KEY_TOGGLED, but sync does not send it.
     */
    public static final String KEY_ACTIVE   = "open_domain";

    private static final int COST_RP = 20;
    private static final int COST_ATP = 20;

    public static boolean canUnlock(ServerPlayer player) {
        // A player who has already unlocked fails here first, so tryUnlock can never charge the
        // cost twice.
        if (player.getPersistentData().m_128471_(KEY_UNLOCKED)) return false;
        if (!player.getPersistentData().m_128471_("witnessed_open_domain")) return false;
        if (!hasAdvancement(player, "jujutsucraft:sorcerer_grade_special")) return false;
        if (RefinementPoints.getRefinement(player) < 50) return false;
        // Unlike the refinement total of at least 50 checked above, this compares the spendable
        // balance with the cost. With exactly 20 available, tryUnlock leaves 0.
        if (RefinementPoints.getAvailable(player) < COST_RP) return false;
        if (AdvTechPoints.getAvailable(player) < COST_ATP) return false;
        return true;
    }

    public static void tryUnlock(ServerPlayer player) {
        if (!canUnlock(player)) {
            player.m_5661_(Component.m_237115_("message.jujutsuslop.open_domain_cannot_unlock"), true);
            return;
        }
        // Both balances are read again after the check and stored minus the cost before any flag
        // is set.
        player.getPersistentData().m_128347_("refinement_points_available",
                RefinementPoints.getAvailable(player) - COST_RP);
        player.getPersistentData().m_128347_("advtech_points_available",
                AdvTechPoints.getAvailable(player) - COST_ATP);

        player.getPersistentData().m_128379_(KEY_UNLOCKED, true);
        player.getPersistentData().m_128379_(KEY_TOGGLED, true);
        player.getPersistentData().m_128379_(KEY_ACTIVE, true);

        player.m_5661_(Component.m_237115_("message.jujutsuslop.open_domain_unlocked"), true);
        JujutsuSlop.LOGGER.debug("{} has unlocked Open Domain.", player.m_7755_().getString());
        // Both point balances and the Open Domain flags changed, so all three are synced.
        RefinementPoints.sync(player);
        AdvTechPoints.sync(player);
        sync(player);
    }

    public static void toggle(ServerPlayer player) {
        // Until the ability is unlocked, the toggle does nothing and shows no message.
        if (!player.getPersistentData().m_128471_(KEY_UNLOCKED)) return;
        // The new state is the inverse of the toggled flag, so true becomes false, and active is
        // set to match it.
        boolean on = !player.getPersistentData().m_128471_(KEY_TOGGLED);
        player.getPersistentData().m_128379_(KEY_TOGGLED, on);
        player.getPersistentData().m_128379_(KEY_ACTIVE, on);
        player.m_5661_(Component.m_237115_(on
                ? "message.jujutsuslop.open_domain_enabled"
                : "message.jujutsuslop.open_domain_disabled"), true);
        sync(player);
    }

    public static void sync(ServerPlayer player) {
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new PacketSyncOpenDomainData(
                        player.getPersistentData().m_128471_(KEY_UNLOCKED),
                        player.getPersistentData().m_128471_(KEY_TOGGLED),
                        player.getPersistentData().m_128471_("witnessed_open_domain")));
    }

    private static boolean hasAdvancement(ServerPlayer player, String id) {
        Advancement adv = player.f_8924_.m_129889_().m_136041_(new ResourceLocation(id));
        // An id that the server's advancement list does not hold gives null and counts as not
        // earned.
        if (adv == null) return false;
        return player.m_8960_().m_135996_(adv).m_8193_();
    }
}
