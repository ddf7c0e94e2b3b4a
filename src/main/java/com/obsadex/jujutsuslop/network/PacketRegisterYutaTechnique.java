/*
 * Server handler that turns a copied cursed technique item in a chosen inventory slot into a
 * registered Yuta technique. register checks, in order, the Yuta CT, the registration cap, the
 * item type, the slot range, the stack, its tags and its copy provenance. Every rejection except a
 * missing item type or a bad slot is reported through reply. On success it records the technique
 * in YutaTechniqueRegistry, consumes one item and re-syncs the technique list before the success
 * reply.
 */
package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.AbilityScanHandler;
import com.obsadex.jujutsuslop.CopyProvenance;
import com.obsadex.jujutsuslop.JujutsuSlop;
import com.obsadex.jujutsuslop.YutaTechniqueRegistry;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * C→S: register the copied cursed technique in the given inventory slot.
 * Validates: player has Yuta CT, cap not exceeded, copy is valid, unused and
 * its source allowed.
 */
public class PacketRegisterYutaTechnique {

    /**
     * Raw inventory index chosen by the client, written as a fixed four-byte int and range-checked
     * only in register.
     */
    private final int slot;

    public PacketRegisterYutaTechnique(int slot) { this.slot = slot; }

    public PacketRegisterYutaTechnique(FriendlyByteBuf buf) { this.slot = buf.readInt(); }

    public void encode(FriendlyByteBuf buf) { buf.writeInt(slot); }

    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context ctx = contextSupplier.get();
        ctx.enqueueWork(() -> register(ctx.getSender()));
        ctx.setPacketHandled(true);
    }

    /**
     * Sends one message twice: as an action-bar overlay, and to the same player as a
     * PacketYutaRegisterResult carrying the ok flag.
     */
    private static void reply(ServerPlayer player, Component message, boolean ok) {
        player.m_5661_(message, true);
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new PacketYutaRegisterResult(message, ok));
    }

    public void register(ServerPlayer player) {
        if (player == null) return;
        if (!YutaTechniqueRegistry.hasYutaCT(player)) {
            reply(player, Component.m_237115_("message.jujutsuslop.yuta_ct_required"), false);
            return;
        }
        if (!YutaTechniqueRegistry.canRegister(player)) {
            // The 100 is only the message's format argument; whether registration is allowed is
            // decided by canRegister.
            reply(player, Component.m_237110_(
                    "message.jujutsuslop.yuta_register_cap", 100), false);
            return;
        }
        Item copiedCT = ForgeRegistries.ITEMS.getValue(
                new ResourceLocation("jujutsucraft", "copied_cursed_technique"));
        // If the item is not registered, the handler logs a warning and returns without replying
        // to the player.
        if (copiedCT == null) {
            JujutsuSlop.LOGGER.warn("[JSlop] PacketRegisterYutaTechnique: copied_cursed_technique not found");
            return;
        }
        // An out-of-range slot is ignored silently, with no reply.
        if (slot < 0 || slot >= player.m_150109_().m_6643_()) return;
        ItemStack stack = player.m_150109_().m_8020_(slot);
        if (stack.m_41619_() || stack.m_41720_() != copiedCT) {
            reply(player, Component.m_237115_("message.jujutsuslop.yuta_invalid_item"), false);
            return;
        }
        double skill    = stack.m_41784_().m_128459_("skill");
        // Rejects a skill that is zero, negative, NaN or infinite, and any stack already tagged
        // Used.
        if (!Double.isFinite(skill) || skill <= 0 || stack.m_41784_().m_128471_("Used")) {
            reply(player, Component.m_237115_("message.jujutsuslop.yuta_invalid_item"), false);
            return;
        }
        if (!CopyProvenance.allowed(player, stack)) {
            String src = stack.m_41784_().m_128461_("jslop_copy_source_name");
            // With a jslop_copy_source tag, the message names jslop_copy_source_name, or says
            // "this enemy's" when that name is empty. Without the tag, the player is told the copy
            // has no source.
            reply(player, Component.m_237113_(stack.m_41784_().m_128403_("jslop_copy_source")
                    ? "Feed Rika " + (src.isEmpty() ? "this enemy's" : src + "'s") + " Cursed Remnants first."
                    : "This old copy has no source. Obtain a new copy from an enemy."), false);
            return;
        }
        double cooldown = stack.m_41784_().m_128459_("COOLDOWN_TICKS");
        String displayName   = stack.m_41786_().getString();
        String shikigamiName = stack.m_41784_().m_128461_("SHIKIGAMI_NAME");
        double shikigamiHp   = stack.m_41784_().m_128459_("SHIKIGAMI_HP");
        double cost = AbilityScanHandler.getCostForSkill(player, skill);
        // Fallback cost is cooldown/4 clamped to 50..1000. For example, 1200 gives 300, 100 gives
        // 25 which is raised to 50, and 8000 gives 2000 which is capped at 1000.
        if (cost < 0) cost = Math.min(1000.0, Math.max(50.0, cooldown / 4.0)); // fallback: approximate from cooldown
        // The stack's effect tag is stored as the Rika spawn value.
        double rikaSpawn = stack.m_41784_().m_128459_("effect");
        YutaTechniqueRegistry.register(player, skill, cooldown, displayName,
                shikigamiName, shikigamiHp, cost, rikaSpawn);
        // One item is consumed only after registration succeeds, so any rejection leaves the stack
        // untouched.
        stack.m_41774_(1);
        // Re-syncs after the new entry is recorded so the client's list includes it before the
        // success reply arrives.
        PacketSyncYutaTechniques.sync(player);
        reply(player, Component.m_237110_("message.jujutsuslop.yuta_registered", displayName), true);
        JujutsuSlop.LOGGER.debug("[JSlop] {} registered Yuta technique: {} (skill={}, cooldown={})",
                player.m_7755_().getString(), displayName, skill, cooldown);
    }
}
