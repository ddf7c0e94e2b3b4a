/*
 * Sends the client's wheel slot list to the server, which stores it on the player as an NBT list.
 * Each slot travels as two plain ints and two strings. On the main thread, handle builds one
 * compound per slot holding ct, select, name and ref, and writes the list under a single
 * persistent-data key.
 */
package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.KeybindConfig;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client → Server packet to persist each wheel slot on the server side.
 * Stored in the player's persistent data under "jujutsuslop_keybinds".
 */
public class PacketSaveKeybinds {

    private final KeybindConfig.Ability[] slots;

    public PacketSaveKeybinds(KeybindConfig.Ability[] slots) {
        this.slots = slots;
    }

    public static PacketSaveKeybinds decode(FriendlyByteBuf buf) {
        // Caps the slot count at 64: a sent length of 100 yields a 64-element array, and only
        // those entries are read.
        int count = Math.min(buf.m_130242_(), 64);
        KeybindConfig.Ability[] slots = new KeybindConfig.Ability[count];
        for (int i = 0; i < count; i++) {
            // name and ref are read even for slots that become unbound, which keeps the buffer
            // aligned for the next slot.
            int ct = buf.readInt();
            int sel = buf.readInt();
            String name = buf.m_130277_();
            String ref = buf.m_130277_();
            // A negative ct or select turns the slot into UNBOUND and discards the name and ref
            // just read.
            slots[i] = (ct < 0 || sel < 0) ? KeybindConfig.Ability.UNBOUND
                    : new KeybindConfig.Ability(ct, sel, name, ref);
        }
        return new PacketSaveKeybinds(slots);
    }

    public void encode(FriendlyByteBuf buf) {
        // The length is written uncapped; only decode applies the 64 limit.
        buf.m_130130_(slots.length);
        for (KeybindConfig.Ability a : slots) {
            buf.writeInt(a.ct());
            buf.writeInt(a.selectValue());
            buf.m_130070_(a.displayName());
            buf.m_130070_(a.spiritRef());
        }
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // With no sending player nothing is stored, but the packet is still marked handled.
        ServerPlayer player = ctx.get().getSender();
        if (player != null) {
            ctx.get().enqueueWork(() -> {
                ListTag list = new ListTag();
                for (KeybindConfig.Ability a : slots) {
                    CompoundTag tag = new CompoundTag();
                    tag.m_128405_("ct", a.ct());
                    tag.m_128405_("select", a.selectValue());
                    tag.m_128359_("name", a.displayName());
                    tag.m_128359_("ref", a.spiritRef());
                    list.add(tag);
                }
                // The stored list holds every decoded slot in wheel order, UNBOUND entries
                // included.
                player.getPersistentData().m_128365_("jujutsuslop_keybinds", list);
            });
        }
        ctx.get().setPacketHandled(true);
    }
}
