// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public final List<ItemStack> f_35974_ = filled(36), f_35975_ = filled(4), f_35976_ = filled(1);
    public final List<ItemStack> items = f_35974_, armor = f_35975_, offhand = f_35976_;
    public int f_35977_;
    public final Player f_35978_, player;
    public Inventory(Player player) { this.f_35978_ = this.player = player; }
    private static List<ItemStack> filled(int n) { List<ItemStack> l = new ArrayList<>(); for (int i = 0; i < n; i++) l.add(ItemStack.f_41583_); return l; }
    private List<ItemStack> part(int[] slot) {
        if (slot[0] < f_35974_.size()) return f_35974_;
        slot[0] -= f_35974_.size();
        if (slot[0] < f_35975_.size()) return f_35975_;
        slot[0] -= f_35975_.size();
        return f_35976_;
    }
    public ItemStack m_36056_() { return f_35977_ >= 0 && f_35977_ < 9 ? f_35974_.get(f_35977_) : ItemStack.f_41583_; }
    public ItemStack getSelected() { return m_36056_(); }
    public static int m_36059_() { return 9; }
    public int m_36030_(ItemStack stack) { for (int i = 0; i < f_35974_.size(); i++) if (!f_35974_.get(i).m_41619_() && ItemStack.m_150942_(f_35974_.get(i), stack)) return i; return -1; }
    public int m_36062_() { for (int i = 0; i < f_35974_.size(); i++) if (f_35974_.get(i).m_41619_()) return i; return -1; }
    /**
     * Minecraft's add tries the selected and offhand stacks first and caps each slot at max stack
     * size; this one does neither.
     */
    public boolean m_36054_(ItemStack stack) {
        if (stack.m_41619_()) return false;
        int count = stack.m_41613_();
        for (int i = 0; i < f_35974_.size() && !stack.m_41619_(); i++) {
            ItemStack s = f_35974_.get(i);
            if (!s.m_41619_() && ItemStack.m_150942_(s, stack)) { int move = Math.min(stack.m_41613_(), s.m_41741_() - s.m_41613_()); if (move > 0) { s.m_41769_(move); stack.m_41774_(move); } }
        }
        while (!stack.m_41619_()) { int free = m_36062_(); if (free < 0) break; f_35974_.set(free, stack.m_41777_()); stack.m_41764_(0); }
        return stack.m_41613_() < count;
    }
    public boolean add(ItemStack stack) { return m_36054_(stack); }
    public void m_150079_(ItemStack stack) { m_36054_(stack); if (!stack.m_41619_()) f_35978_.m_36176_(stack, false); }
    public void placeItemBackInInventory(ItemStack stack) { m_150079_(stack); }
    /**
     * Checks only the main slots, unlike Minecraft's, which also checks armor and offhand.
     */
    public boolean m_36063_(ItemStack stack) { for (ItemStack s : f_35974_) if (!s.m_41619_() && ItemStack.m_150942_(s, stack)) return true; return false; }
    /**
     * Searches only the main slots; Minecraft's also clears a matching armor or offhand stack.
     */
    public void m_36057_(ItemStack stack) { for (int i = 0; i < f_35974_.size(); i++) if (f_35974_.get(i) == stack) { f_35974_.set(i, ItemStack.f_41583_); return; } }
    @Override public int m_6643_() { return f_35974_.size() + f_35975_.size() + f_35976_.size(); }
    @Override public boolean m_7983_() { for (int i = 0; i < m_6643_(); i++) if (!m_8020_(i).m_41619_()) return false; return true; }
    @Override public ItemStack m_8020_(int slot) { if (slot < 0 || slot >= m_6643_()) return ItemStack.f_41583_; int[] s = {slot}; List<ItemStack> l = part(s); return l.get(s[0]); }
    @Override public ItemStack m_7407_(int slot, int count) { ItemStack s = m_8020_(slot); return s.m_41619_() ? ItemStack.f_41583_ : s.m_41620_(count); }
    @Override public ItemStack m_8016_(int slot) { ItemStack s = m_8020_(slot); m_6836_(slot, ItemStack.f_41583_); return s; }
    @Override public void m_6836_(int slot, ItemStack stack) { if (slot < 0 || slot >= m_6643_()) return; int[] s = {slot}; part(s).set(s[0], stack == null ? ItemStack.f_41583_ : stack); }
    @Override public void m_6211_() { for (int i = 0; i < m_6643_(); i++) m_6836_(i, ItemStack.f_41583_); }
    public void m_6596_() {}
}
