/*
 * Keeps Rika's chest contents in the player's persistent data as a list of compound tags, one per
 * non-empty slot, each with a byte Slot index. load builds a fresh container from that list and
 * registers a listener that calls save. save rewrites the whole list each time.
 */
package com.obsadex.jujutsuslop.rika;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

/** Rika's 27-slot chest, stored in the player's persistent data. */
public class RikaInventory extends SimpleContainer {
    public static final int SIZE = 27;
    public static final String NBT_KEY = "jslop_rika_inv";

    public RikaInventory() {
        super(SIZE);
    }

    public static RikaInventory load(ServerPlayer player) {
        RikaInventory inv = new RikaInventory();
        CompoundTag data = player.getPersistentData();
        if (data.m_128425_(NBT_KEY, 9)) {
            ListTag list = data.m_128437_(NBT_KEY, 10);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag slotTag = list.m_128728_(i);
                // Slot is written as a signed byte, and & 255 reads it back as 0..255; indices of
                // SIZE or more are skipped rather than overflowing the container.
                int slot = slotTag.m_128445_("Slot") & 255;
                if (slot < SIZE) inv.m_6836_(slot, ItemStack.m_41712_(slotTag));
            }
        }
        // Save back to the player whenever the contents change.
        inv.m_19164_(container -> inv.save(player));
        return inv;
    }

    public void save(ServerPlayer player) {
        ListTag list = new ListTag();
        for (int i = 0; i < SIZE; i++) {
            ItemStack stack = m_8020_(i);
            // Empty slots are left out, so any slot missing from the list loads as empty.
            if (!stack.m_41619_()) {
                CompoundTag slotTag = stack.m_41739_(new CompoundTag());
                slotTag.m_128344_("Slot", (byte) i);
                list.add(slotTag);
            }
        }
        player.getPersistentData().m_128365_(NBT_KEY, list);
    }
}
