/*
 * Handles a client request to unlock the cursed object transformation. On the main thread it
 * checks the CURSED_OBJECT_TRANSFORMATION gamerule and returns early if the unlocked flag is
 * already set. It then deducts ATP_COST advanced technique points, sets
 * cursed_object_transform_unlocked in persistent data and calls AdvTechPoints.sync.
 */
package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.AdvTechPoints;
import com.obsadex.jujutsuslop.JslopGamerules;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * C→S: unlocks the ability to transform into a Cursed Object by spending 20 ATP.
 * No-op if already unlocked; refuses with a message if ATP is insufficient.
 */
public class PacketUnlockCursedObjectTransformation {

    private static final int ATP_COST = 20;

    public PacketUnlockCursedObjectTransformation() {}

    public PacketUnlockCursedObjectTransformation(FriendlyByteBuf buf) {}

    public static void encode(PacketUnlockCursedObjectTransformation msg, FriendlyByteBuf buf) {}

    public static void handle(PacketUnlockCursedObjectTransformation msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;

            // The gamerule is checked before the unlocked flag, so while the rule is disabled even
            // an already unlocked player receives this refusal.
            if (!JslopGamerules.isEnabled(player, JslopGamerules.CURSED_OBJECT_TRANSFORMATION)) {
                player.m_213846_(Component.m_237113_(
                        "§cCursed Object Transformation has been disabled by a server rule."));
                return;
            }

            CompoundTag data = player.getPersistentData();
            if (data.m_128471_("cursed_object_transform_unlocked")) return;

            // The balance is read through AdvTechPoints.getAvailable but written straight to the
            // advtech_points_available key; with 25 available, 5 is stored, and with exactly 20
            // the unlock succeeds and leaves 0.
            int atp = AdvTechPoints.getAvailable(player);
            if (atp < ATP_COST) {
                player.m_213846_(Component.m_237113_(
                        "§cInsufficient Advanced Technique Points. (Need " + ATP_COST + ")"));
                return;
            }

            data.m_128347_("advtech_points_available", atp - ATP_COST);
            // Both the deduction and the flag are written before AdvTechPoints.sync, so the sync
            // sees the reduced balance.
            data.m_128379_("cursed_object_transform_unlocked", true);
            AdvTechPoints.sync(player);

            player.m_213846_(Component.m_237113_(
                    "§dYour cursed energy has been crystallised. You may now shed your form."));
        });
        ctx.get().setPacketHandled(true);
    }
}
