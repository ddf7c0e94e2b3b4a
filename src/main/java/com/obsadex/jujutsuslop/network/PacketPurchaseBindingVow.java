/*
 * Server-side purchase of the Binding Vow item for AdvTech points. The packet has no payload, so
 * handle only resolves the sender on the server thread and calls purchase, which is public and
 * static and can be called directly. purchase runs its checks in a fixed order: gamerule,
 * perfect_body flag, vow already carried, point balance, then the Grade 1 advancement. Each
 * failure sends one action-bar message and stops, so points are spent only when every check
 * passes.
 */
package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.AdvTechPoints;
import com.obsadex.jujutsuslop.JslopGamerules;
import com.obsadex.jujutsuslop.JujutsuSlop;
import com.obsadex.jujutsuslop.ModItems;

import java.util.function.Supplier;

import net.minecraft.advancements.Advancement;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

/**
 * C→S: purchase the Binding Vow: Perfect Body shop item (15 AdvTech points).
 *
 * Requires Sorcerer Grade 1 advancement.
 */
public class PacketPurchaseBindingVow {

    /**
     * Deducted from advtech_points_available: with 20 available a purchase leaves 5, and with 14
     * it is refused.
     */
    private static final int BINDING_VOW_COST = 15;

    public PacketPurchaseBindingVow() {}

    public PacketPurchaseBindingVow(FriendlyByteBuf buf) {}

    public void encode(FriendlyByteBuf buf) {}

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;
            purchase(player);
        });
        // The packet is marked handled at once, before the queued purchase runs.
        context.setPacketHandled(true);
    }

    public static void purchase(ServerPlayer player) {
        if (player == null) return;
        if (!JslopGamerules.isEnabled(player, JslopGamerules.PERFECT_BODY)) return;
        if (player.getPersistentData().m_128471_("perfect_body")) {
            player.m_5661_(Component.m_237115_("message.jujutsuslop.binding_vow_already_bound"), true);
            return;
        }

        // Scans the inventory's item list for any stack of the vow item, so a player already
        // carrying one cannot buy a second.
        boolean alreadyHasVow = player.m_150109_().f_35974_.stream()
                .anyMatch(s -> s.m_41720_() == ModItems.BINDING_VOW.get());
        if (alreadyHasVow) {
            player.m_5661_(Component.m_237115_("message.jujutsuslop.binding_vow_already_owned"), true);
            return;
        }

        int available = AdvTechPoints.getAvailable(player);
        if (available < BINDING_VOW_COST) {
            player.m_5661_(Component.m_237115_("message.jujutsuslop.not_enough_advtech"), true);
            return;
        }

        Advancement adv = player.f_8924_.m_129889_()
                .m_136041_(new ResourceLocation("jujutsucraft:sorcerer_grade_1"));
        // An advancement id the server does not know yields null, which counts as not having the
        // grade rather than throwing.
        boolean hasGrade1 = adv != null
                && player.m_8960_().m_135996_(adv).m_8193_();

        if (!hasGrade1) {
            player.m_5661_(Component.m_237115_("message.jujutsuslop.grade_required"), true);
            return;
        }

        // Writes the balance read before the checks minus the cost, so 15 available becomes
        // exactly 0.
        player.getPersistentData().m_128347_("advtech_points_available", available - BINDING_VOW_COST);
        AdvTechPoints.sync(player);
        player.m_150109_().m_150079_(new ItemStack(ModItems.BINDING_VOW.get()));
        // binding_vow_purchased is a separate flag from perfect_body, which is the flag checked
        // earlier.
        player.getPersistentData().m_128379_("binding_vow_purchased", true);
        AdvTechPoints.sync(player);
        player.m_5661_(Component.m_237115_("message.jujutsuslop.binding_vow_obtained"), true);
        JujutsuSlop.LOGGER.debug("{} purchased Binding Vow: Perfect Body.", player.m_7755_().getString());
    }
}
