// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
    private final int size;
    public final List<ItemStack> f_19147_;
    private List<ContainerListener> listeners;
    public SimpleContainer(int size) { this.size = size; f_19147_ = new ArrayList<>(); for (int i = 0; i < size; i++) f_19147_.add(ItemStack.f_41583_); }
    public SimpleContainer(ItemStack... items) { this(items.length); for (int i = 0; i < items.length; i++) f_19147_.set(i, items[i]); }
    public void m_19164_(ContainerListener l) { if (listeners == null) listeners = new ArrayList<>(); listeners.add(l); }
    public void m_19181_(ContainerListener l) { if (listeners != null) listeners.remove(l); }
    @Override public int m_6643_() { return size; }
    @Override public boolean m_7983_() { return f_19147_.stream().allMatch(ItemStack::m_41619_); }
    @Override public ItemStack m_8020_(int slot) { return slot >= 0 && slot < size ? f_19147_.get(slot) : ItemStack.f_41583_; }
    @Override public ItemStack m_7407_(int slot, int count) { ItemStack s = m_8020_(slot); if (s.m_41619_()) return ItemStack.f_41583_; ItemStack out = s.m_41620_(count); m_6596_(); return out; }
    @Override public ItemStack m_8016_(int slot) { ItemStack s = m_8020_(slot); if (slot >= 0 && slot < size) f_19147_.set(slot, ItemStack.f_41583_); return s; }
    /**
     * Null becomes empty and out-of-range slots are skipped here; Minecraft's list throws on both.
     */
    @Override public void m_6836_(int slot, ItemStack stack) { if (slot >= 0 && slot < size) f_19147_.set(slot, stack == null ? ItemStack.f_41583_ : stack); m_6596_(); }
    @Override public void m_6596_() { if (listeners != null) for (ContainerListener l : listeners) l.m_5757_(this); }
    @Override public void m_6211_() { for (int i = 0; i < size; i++) f_19147_.set(i, ItemStack.f_41583_); m_6596_(); }
    /**
     * Fills slots in order, so an empty slot ahead of a matching stack takes the whole rest;
     * Minecraft first tops up matching stacks and only then uses empty slots.
     */
    public ItemStack m_19173_(ItemStack stack) {
        ItemStack rest = stack.m_41777_();
        for (int i = 0; i < size && !rest.m_41619_(); i++) {
            ItemStack s = f_19147_.get(i);
            if (s.m_41619_()) { f_19147_.set(i, rest); rest = ItemStack.f_41583_; }
            else if (ItemStack.m_150942_(s, rest)) { int move = Math.min(rest.m_41613_(), s.m_41741_() - s.m_41613_()); if (move > 0) { s.m_41769_(move); rest.m_41774_(move); } }
        }
        m_6596_();
        return rest;
    }
    public ItemStack addItem(ItemStack stack) { return m_19173_(stack); }
}
