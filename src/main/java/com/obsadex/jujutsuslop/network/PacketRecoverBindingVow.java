/*
 * Handles a client request, with an empty payload, to get back a Binding Vow item. On the server
 * thread it checks, in order, that the vow is not already bound, that it was purchased, and that
 * no copy is already held. The first check that fails sends its own message and stops; otherwise
 * one item is added and a recovery message is sent.
 */
package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.ModItems;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

public class PacketRecoverBindingVow {
    /**
     * Persistent-data flag that must be true before a vow can be recovered.
     */
    public static final String KEY_PURCHASED = "binding_vow_purchased";

    public PacketRecoverBindingVow() {}

    public PacketRecoverBindingVow(FriendlyByteBuf buf) {}

    public static void encode(PacketRecoverBindingVow msg, FriendlyByteBuf buf) {}

    public static void handle(PacketRecoverBindingVow msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;

            if (player.getPersistentData().m_128471_("perfect_body")) {
                player.m_5661_(Component.m_237115_("message.jujutsuslop.binding_vow_already_bound"), true);
                return;
            }

            if (!player.getPersistentData().m_128471_(KEY_PURCHASED)) {
                player.m_5661_(Component.m_237115_("message.jujutsuslop.binding_vow_not_purchased"), true);
                return;
            }

            // Matches by item type, so a stack of any size counts as already owning the vow.
            boolean alreadyHasVow = player.m_150109_().f_35974_.stream()
                    .anyMatch(s -> s.m_41720_() == ModItems.BINDING_VOW.get());
            if (alreadyHasVow) {
                player.m_5661_(Component.m_237115_("message.jujutsuslop.binding_vow_already_owned"), true);
                return;
            }

            player.m_150109_().m_36054_(new ItemStack(ModItems.BINDING_VOW.get()));
            player.m_5661_(Component.m_237115_("message.jujutsuslop.binding_vow_recovered"), true);
            com.obsadex.jujutsuslop.JujutsuSlop.LOGGER.debug("{} recovered their Binding Vow.", player.m_7755_().getString());
        });
        ctx.get().setPacketHandled(true);
    }
}
