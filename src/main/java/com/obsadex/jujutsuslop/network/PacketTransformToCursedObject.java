package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.JslopGamerules;
import com.obsadex.jujutsuslop.TechniqueGate;
import com.obsadex.jujutsuslop.item.CursedFingerItem;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

/**
 * C→S: transform into a Cursed Object.
 *
 *   1. Stops if TechniqueGate refuses the player.
 *   2. Checks CURSED_OBJECT_TRANSFORMATION gamerule — refuses with a message if disabled.
 *   3. Checks cursed_object_transform_unlocked flag — refuses with a message if not set.
 *   4. Gives the player a CursedFingerItem.
 */
public class PacketTransformToCursedObject {

    public PacketTransformToCursedObject() {}

    public PacketTransformToCursedObject(FriendlyByteBuf buf) {}

    public static void encode(PacketTransformToCursedObject msg, FriendlyByteBuf buf) {}

    public static void handle(PacketTransformToCursedObject msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;

            // TechniqueGate is checked first and refuses silently, before the gamerule and unlock
            // messages.
            if (TechniqueGate.refuse(player)) return;

            if (!JslopGamerules.isEnabled(player, JslopGamerules.CURSED_OBJECT_TRANSFORMATION)) {
                player.m_213846_(Component.m_237113_(
                        "§cCursed Object Transformation has been disabled by a server rule."));
                return;
            }

            // The unlock flag is set only by PacketUnlockCursedObjectTransformation. It is never
            // cleared here, so transforming can be repeated and each request gives another finger.
            if (!player.getPersistentData().m_128471_("cursed_object_transform_unlocked")) {
                player.m_213846_(Component.m_237113_("§cYou have not undergone the transformation."));
                return;
            }

            ItemStack finger = CursedFingerItem.createFor(player);
            if (!player.m_150109_().m_36054_(finger)) {
                // The false flag drops the item without the thrower tag.
                player.m_36176_(finger, false); // drop at feet if inventory full
            }

            player.m_213846_(Component.m_237113_(
                    "§dYou have shed your form. Your cursed energy crystallises."));
        });
        ctx.get().setPacketHandled(true);
    }
}
