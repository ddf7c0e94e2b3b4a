/*
 * Client request to buy one tier of a Reverse Cursed Technique perk, sent as the perk's ordinal.
 * On the server thread it stops with a chat message if the REVERSE_CURSED_TECHNIQUE gamerule is
 * off or the sender lacks the Grade 3 advancement. Otherwise it dispatches to the matching
 * RctPoints purchase method, reports the result and re-syncs RCT state. Each RctPoints method
 * takes only the player, so costs and caps live there, not in this packet.
 */
package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.JslopGamerules;
import com.obsadex.jujutsuslop.RctPoints;

import java.util.function.Supplier;

import net.minecraft.advancements.Advancement;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * C→S purchase of one RCT System perk tier, then re-syncs the player's
 * RCT state.
 */
public class PacketPurchaseRctPerk {
    /**
     * Sent by ordinal, so the constant order is part of the wire format shared with the client.
     */
    public enum Perk { OUTPUT, PROFICIENCY, AUTO_RCT, BURNOUT_RECOVERY }

    private final Perk perk;

    public PacketPurchaseRctPerk(Perk perk) { this.perk = perk; }

    public static PacketPurchaseRctPerk decode(FriendlyByteBuf buf) {
        return new PacketPurchaseRctPerk(Perk.values()[buf.m_130242_()]);
    }

    public void encode(FriendlyByteBuf buf) { buf.m_130130_(perk.ordinal()); }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer player = ctx.get().getSender();
        // A null sender ends the handler here, but the packet is still marked handled.
        if (player == null) { ctx.get().setPacketHandled(true); return; }
        ctx.get().enqueueWork(() -> {
            if (!JslopGamerules.isEnabled(player, JslopGamerules.REVERSE_CURSED_TECHNIQUE)) {
                player.m_213846_(Component.m_237113_("§cReverse Cursed Technique features have been disabled by a server rule."));
                return;
            }
            // RCT development is locked behind Grade 3 sorcerer advancement
            Advancement gradeAdv = player.f_8924_.m_129889_()
                    .m_136041_(new ResourceLocation("jujutsucraft:sorcerer_grade_3"));
            // A null lookup, meaning the server has no such advancement, is treated the same as
            // not having earned it.
            boolean hasGrade3 = gradeAdv != null
                    && player.m_8960_().m_135996_(gradeAdv).m_8193_();
            if (!hasGrade3) {
                player.m_213846_(Component.m_237113_("§cYou must be at least Grade 3 to develop RCT."));
                return;
            }
            // The switch covers every constant, so the expression needs no default branch; adding
            // a perk forces a new case here.
            boolean success = switch (perk) {
                case OUTPUT             -> RctPoints.purchaseOutputTier(player);
                case PROFICIENCY        -> RctPoints.purchaseProficiencyTier(player);
                case AUTO_RCT           -> RctPoints.purchaseAutoRct(player);
                case BURNOUT_RECOVERY   -> RctPoints.purchaseBurnoutRecovery(player);
            };
            // A false result covers both too little experience and an already maxed perk. Only
            // BURNOUT_RECOVERY gets an extra success message.
            if (!success) {
                player.m_213846_(Component.m_237113_("§cNot enough RCT experience, or perk already maxed."));
            } else if (perk == Perk.BURNOUT_RECOVERY) {
                player.m_213846_(Component.m_237113_("§aTechnique Burnout Recovery unlocked! Assign a keybind in Controls to use it."));
            }
            // Re-syncs after every purchase attempt that got past the gamerule and grade checks.
            RctPoints.sync(player);
        });
        ctx.get().setPacketHandled(true);
    }
}
