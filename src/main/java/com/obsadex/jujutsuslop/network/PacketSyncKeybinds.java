/*
 * Moves an array of keybind ability slots to the other side. encode writes the slot count and
 * then, for each slot, two ints and two strings. decode reads back at most 64 slots and turns any
 * slot with a negative ct or selection value into KeybindConfig.Ability.UNBOUND. handle stores at
 * most the first 20 into KeybindConfig on the main thread.
 */
package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.KeybindConfig;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class PacketSyncKeybinds {

    private final KeybindConfig.Ability[] slots;

    public PacketSyncKeybinds(KeybindConfig.Ability[] slots) {
        this.slots = slots;
    }

    public static PacketSyncKeybinds decode(FriendlyByteBuf buf) {
        // The count is capped, so a sent count of 100 yields a 64-element array and only 64 slots
        // are read.
        int count = Math.min(buf.m_130242_(), 64);
        KeybindConfig.Ability[] slots = new KeybindConfig.Ability[count];
        for (int i = 0; i < count; i++) {
            int ct          = buf.readInt();
            int sel         = buf.readInt();
            String name     = buf.m_130277_();
            String ref      = buf.m_130277_();
            // Both strings are read even for an unbound slot, which keeps the buffer aligned for
            // the next slot.
            slots[i] = (ct < 0 || sel < 0) ? KeybindConfig.Ability.UNBOUND
                    : new KeybindConfig.Ability(ct, sel, name, ref);
        }
        return new PacketSyncKeybinds(slots);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(slots.length);
        for (KeybindConfig.Ability ability : slots) {
            buf.writeInt(ability.ct());
            buf.writeInt(ability.selectValue());
            buf.m_130070_(ability.displayName());
            buf.m_130070_(ability.spiritRef());
        }
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // Only indices 0 through 19 are applied; any further decoded slots are dropped.
            for (int i = 0; i < slots.length && i < 20; i++) {
                KeybindConfig.setSlot(i, slots[i]);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
