/*
 * Container menu that lays out a 27-slot storage above the player's main inventory and hotbar,
 * with every slot a VeiledSlot that a screen can hide. Menu slot indices run storage 0-26, main
 * inventory 27-53 and hotbar 54-62. Shift-click moves stacks between the storage range and the
 * player range. Closing on the server saves the storage through saveStorage when it is a
 * RikaInventory.
 */
package com.obsadex.jujutsuslop.rika;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** Rika's 27 slots above the player's inventory; her slots come first, so index < RikaInventory.SIZE is hers. */
public class RikaInventoryMenu extends AbstractContainerMenu {
    /**
     * These are pixel positions for the slot grid, with slots 18 px apart. Storage row r sits at y
     * = 62 + 18r, so the third row is at 98, and the hotbar row is at 240.
     */
    public static final int LEFT = 38, RIKA_TOP = 62, PLAYER_TOP = 182, HOTBAR_TOP = 240;
    private final Container rika;

    /** A slot the screen hides while its part of the view is still closed; hidden slots take no clicks. */
    public static class VeiledSlot extends Slot {
        /**
         * The screen sets this flag, and m_6659_ returns its inverse.
         */
        public boolean veiled;

        public VeiledSlot(Container container, int index, int x, int y) { super(container, index, x, y); }

        @Override
        public boolean m_6659_() { return !veiled; }
    }

    /**
     * The buffer is not read. The menu is built around a new RikaInventory rather than one passed
     * in.
     */
    public RikaInventoryMenu(int id, Inventory playerInv, FriendlyByteBuf buf) {
        this(id, playerInv, new RikaInventory());
    }

    public RikaInventoryMenu(int id, Inventory playerInv, Container rika) {
        super(RikaMenuTypes.RIKA_INVENTORY.get(), id);
        this.rika = rika;
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                this.m_38897_(new VeiledSlot(rika, col + row * 9, LEFT + col * 18, RIKA_TOP + row * 18));
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                this.m_38897_(new VeiledSlot(playerInv, col + row * 9 + 9, LEFT + col * 18, PLAYER_TOP + row * 18));
        for (int col = 0; col < 9; col++)
            this.m_38897_(new VeiledSlot(playerInv, col, LEFT + col * 18, HOTBAR_TOP));
    }

    public void saveStorage(ServerPlayer player) {
        if (rika instanceof RikaInventory inventory) inventory.save(player);
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        // An out-of-range index or an empty slot returns the empty stack, and nothing moves.
        if (index < 0 || index >= this.f_38839_.size()) return ItemStack.f_41583_;
        Slot slot = this.f_38839_.get(index);
        if (!slot.m_6657_()) return ItemStack.f_41583_;
        ItemStack stack = slot.m_7993_();
        ItemStack copy = stack.m_41777_();
        // Storage slots target the player range SIZE..end with the flag true. Player slots target
        // 0..SIZE with the flag false. If m_38903_ returns false, the empty stack is returned.
        if (index < RikaInventory.SIZE) {
            if (!this.m_38903_(stack, RikaInventory.SIZE, this.f_38839_.size(), true)) return ItemStack.f_41583_;
        } else if (!this.m_38903_(stack, 0, RikaInventory.SIZE, false)) {
            return ItemStack.f_41583_;
        }
        // copy was taken before the move, so the caller gets the stack as it stood before
        // shift-click.
        if (stack.m_41619_()) slot.m_5852_(ItemStack.f_41583_);
        else slot.m_6654_();
        return copy;
    }

    @Override
    public boolean m_6875_(Player player) { return rika.m_6542_(player); }

    @Override
    public void m_6877_(Player player) {
        super.m_6877_(player);
        // Saving only for a ServerPlayer means the client's copy of the menu never writes storage.
        if (player instanceof ServerPlayer server) saveStorage(server);
    }
}
