/*
 * Unlocks Hollow Wicker Basket by spending AdvTech points and setting the unlocked_hwb persistent
 * flag; no item is granted. The queued work checks, in order, the gamerule, whether the ability is
 * already unlocked, the two advancements with the witnessed_hwb flag, and then the point balance.
 * It stops at the first failure with an action-bar message, except that an already-unlocked player
 * gets no message. hasAdvancement treats any lookup it cannot complete as not earned.
 */
package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.AdvTechPoints;
import com.obsadex.jujutsuslop.JslopGamerules;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * C→S request to unlock Hollow Wicker Basket.
 *
 * Requirements (all must be met):
 *   - JJK Simple Domain mastery advancement (mastery_simple_domain)
 *   - Sorcerer Grade 1 advancement (sorcerer_grade_1)
 *   - Has witnessed HWB (witnessed_hwb persistent tag)
 *
 * Cost: 5 AdvTech points.
 * Sets unlocked_hwb persistent tag — does NOT add any item.
 */
public class PacketRequestUnlockHWB {

    /**
     * With 7 points available an unlock leaves 2, and with 4 it is refused.
     */
    private static final int HWB_COST = 5;

    public PacketRequestUnlockHWB() {}
    public PacketRequestUnlockHWB(FriendlyByteBuf buf) {}
    public void encode(FriendlyByteBuf buf) {}

    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context ctx = contextSupplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;
            if (!JslopGamerules.isEnabled(player, JslopGamerules.HOLLOW_WICKER_BASKET)) {
                player.m_5661_(Component.m_237113_("§cHollow Wicker Basket has been disabled by a server rule."), true);
                return;
            }

            // Already unlocked?
            if (player.getPersistentData().m_128471_("unlocked_hwb")) return;

            boolean hasSimpleDomain = hasAdvancement(player, "jujutsucraft:mastery_simple_domain");
            boolean hasGrade1       = hasAdvancement(player, "jujutsucraft:sorcerer_grade_1");
            boolean witnessed       = player.getPersistentData().m_128471_("witnessed_hwb");

            // All three requirements are evaluated first, so any missing one produces the same
            // combined message without saying which.
            if (!hasSimpleDomain || !hasGrade1 || !witnessed) {
                player.m_5661_(Component.m_237115_("message.jujutsuslop.hwb_requirements_not_met"), true);
                return;
            }

            int available = AdvTechPoints.getAvailable(player);
            if (available < HWB_COST) {
                player.m_5661_(Component.m_237115_("message.jujutsuslop.advtech_no_points"), true);
                return;
            }

            // The deduction uses the balance read above and is written before sync, so the synced
            // value already reflects the spend.
            player.getPersistentData().m_128347_("advtech_points_available", available - HWB_COST);
            player.getPersistentData().m_128379_("unlocked_hwb", true);
            AdvTechPoints.sync(player);
            player.m_5661_(Component.m_237115_("message.jujutsuslop.hwb_unlocked"), true);
        });
        ctx.setPacketHandled(true);
    }

    private boolean hasAdvancement(ServerPlayer player, String id) {
        // Returns false whenever the player's level is not a ServerLevel.
        if (!(player.m_9236_() instanceof ServerLevel)) return false;
        var adv = player.f_8924_.m_129889_().m_136041_(new ResourceLocation(id));
        // An advancement id the server does not know counts as not earned.
        if (adv == null) return false;
        return player.m_8960_().m_135996_(adv).m_8193_();
    }
}
