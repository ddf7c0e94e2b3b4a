/*
 * Client request to buy one tier of a Black Flash perk, sent as the perk's ordinal. On the server
 * thread the handler checks the BLACK_FLASH gamerule, then passes each tiered perk's persistent
 * key and tier cap to BlackFlashPoints.purchaseTier. AT_WILL instead goes through its own purchase
 * method, gated on the chance tier. It reports failure, or the at-will unlock, in chat and
 * re-syncs Black Flash state whenever the gamerule allows the request.
 */
package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.BlackFlashPoints;
import com.obsadex.jujutsuslop.JslopGamerules;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * C→S purchase of one Black Flash System perk tier, then re-syncs the
 * player's Black Flash state.
 */
public class PacketPurchaseBlackFlashPerk {
    /**
     * Sent by ordinal, so reordering or inserting constants changes which perk an existing byte
     * value means.
     */
    public enum Perk { CHANCE, FATIGUE, ENERGY, BRAIN, AT_WILL }

    private final Perk perk;

    public PacketPurchaseBlackFlashPerk(Perk perk) { this.perk = perk; }

    public static PacketPurchaseBlackFlashPerk decode(FriendlyByteBuf buf) {
        return new PacketPurchaseBlackFlashPerk(Perk.values()[buf.m_130242_()]);
    }

    public void encode(FriendlyByteBuf buf) { buf.m_130130_(perk.ordinal()); }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer player = ctx.get().getSender();
        // A null sender ends the handler here, but the packet is still marked handled.
        if (player == null) { ctx.get().setPacketHandled(true); return; }
        ctx.get().enqueueWork(() -> {
            if (!JslopGamerules.isEnabled(player, JslopGamerules.BLACK_FLASH)) {
                player.m_213846_(Component.m_237113_("§cBlack Flash features have been disabled by a server rule."));
                return;
            }
            boolean success = switch (perk) {
                case CHANCE  -> BlackFlashPoints.purchaseTier(player, "bf_chance_tier", 3);
                // FATIGUE allows 4 tiers, while the other tiered perks stop at 3.
                case FATIGUE -> BlackFlashPoints.purchaseTier(player, "bf_fatigue_tier", 4);
                case ENERGY  -> BlackFlashPoints.purchaseTier(player, "bf_energy_tier", 3);
                case BRAIN   -> BlackFlashPoints.purchaseTier(player, "bf_brain_tier", 3);
                case AT_WILL -> {
                    // Requires the chance tier at 3, the same cap CHANCE is bought up to. When
                    // blocked, this message is sent and the generic failure message below also
                    // follows, because success is false.
                    if (BlackFlashPoints.getChanceTier(player) < 3) {
                        player.m_213846_(Component.m_237113_("§cAt-Will Black Flash requires maxed Black Flash Chance tier."));
                        yield false;
                    }
                    yield BlackFlashPoints.purchaseAtWill(player);
                }
            };
            if (!success) {
                player.m_213846_(Component.m_237113_("§cNot enough Black Flash experience, or perk already maxed."));
            } else if (perk == Perk.AT_WILL) {
                player.m_213846_(Component.m_237113_("§6At-will Black Flash unlocked! Charge it from the Black Flash tab or with the assigned keybind."));
            }
            // Runs after success or failure alike, so the client sees the current state either
            // way.
            BlackFlashPoints.sync(player);
        });
        ctx.get().setPacketHandled(true);
    }
}
