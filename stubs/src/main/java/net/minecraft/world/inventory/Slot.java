// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class Slot {
    public final Container f_40218_, container;
    public final int f_40219_;
    public int f_40220_, f_40221_, f_40225_, x, y, index;
    /**
     * index is set to the container slot number here; in Minecraft, Slot.index is the slot's
     * position in its menu, which the menu assigns when the slot is added.
     */
    public Slot(Container container, int slot, int x, int y) { this.f_40218_ = this.container = container; this.f_40219_ = this.index = slot; this.f_40220_ = this.x = x; this.f_40221_ = this.y = y; }
    public ItemStack m_7993_() { return f_40218_.m_8020_(f_40219_); }
    public ItemStack getItem() { return m_7993_(); }
    public boolean m_6657_() { return !m_7993_().m_41619_(); }
    public boolean hasItem() { return m_6657_(); }
    public void m_5852_(ItemStack stack) { f_40218_.m_6836_(f_40219_, stack); m_6654_(); }
    public void set(ItemStack stack) { m_5852_(stack); }
    public void m_6654_() { f_40218_.m_6596_(); }
    public boolean m_5857_(ItemStack stack) { return true; }
    public boolean m_8010_(Player player) { return true; }
    public int m_6641_() { return f_40218_.m_6893_(); }
    public int m_5866_(ItemStack stack) { return Math.min(m_6641_(), stack.m_41741_()); }
    /** safeInsert: puts up to n of the stack here (into an empty slot or onto the same item) and returns what is left of it. */
    public ItemStack m_150656_(ItemStack stack, int n) {
        if (stack.m_41619_() || !m_5857_(stack)) return stack;
        ItemStack in = m_7993_();
        int k = Math.min(Math.min(n, stack.m_41613_()), m_5866_(stack) - in.m_41613_());
        if (in.m_41619_()) m_5852_(stack.m_41620_(k));
        else if (ItemStack.m_150942_(in, stack)) { stack.m_41774_(k); in.m_41769_(k); m_5852_(in); }
        return stack;
    }
    public boolean m_6659_() { return true; }
    public ItemStack m_6201_(int count) { return f_40218_.m_7407_(f_40219_, count); }
    public int getSlotIndex() { return f_40219_; }
}
