// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final List<Slot> f_38839_ = new ArrayList<>(), slots = f_38839_;
    public final int f_38840_, containerId;
    private final MenuType<?> menuType;
    private ItemStack carried = ItemStack.f_41583_;
    protected AbstractContainerMenu(MenuType<?> type, int id) { this.menuType = type; this.f_38840_ = this.containerId = id; }
    public MenuType<?> m_6772_() { return menuType; }
    protected Slot m_38897_(Slot slot) { slot.f_40225_ = slot.index = f_38839_.size(); f_38839_.add(slot); return slot; }
    protected Slot addSlot(Slot slot) { return m_38897_(slot); }
    public Slot m_38853_(int i) { return f_38839_.get(i); }
    public Slot getSlot(int i) { return m_38853_(i); }
    public abstract boolean m_6875_(Player player);
    public abstract ItemStack m_7648_(Player player, int index);
    /** removed: on the server, a stack still carried goes back into the player's inventory. */
    public void m_6877_(Player player) {
        // Always puts the stack back; Minecraft's drops it instead when the player is dead or
        // disconnected.
        if (player instanceof ServerPlayer && !carried.m_41619_()) { player.m_150109_().m_150079_(carried); carried = ItemStack.f_41583_; }
    }
    public void removed(Player player) { m_6877_(player); }
    /**
     * Sends nothing; Minecraft's pushes changed slots and the carried stack to listeners.
     */
    public void m_38946_() {}
    public void broadcastChanges() { m_38946_(); }
    public ItemStack m_142621_() { return carried; }
    public ItemStack getCarried() { return carried; }
    public void m_142503_(ItemStack stack) { carried = stack; }
    public void setCarried(ItemStack stack) { carried = stack; }
    /** clicked: a left (0) or right (1) click on a slot picks up, places or swaps with the carried stack; a shift-click moves it by quickMoveStack. */
    public void m_150399_(int index, int button, ClickType type, Player player) {
        // Clicks outside the slots do nothing; Minecraft's drops the carried stack for a click
        // outside the window.
        if (index < 0 || index >= f_38839_.size()) return;
        Slot slot = f_38839_.get(index);
        // Only quick-move and pickup clicks are handled; swap, throw, clone, drag and pick-up-all
        // clicks do nothing here.
        if (type == ClickType.QUICK_MOVE) {
            if (!slot.m_8010_(player)) return;
            ItemStack moved = m_7648_(player, index);
            while (!moved.m_41619_() && ItemStack.m_41656_(slot.m_7993_(), moved)) moved = m_7648_(player, index);
        } else if (type == ClickType.PICKUP) {
            ItemStack in = slot.m_7993_(), held = m_142621_();
            if (in.m_41619_()) {
                if (!held.m_41619_()) m_142503_(slot.m_150656_(held, button == 0 ? held.m_41613_() : 1));
            } else if (slot.m_8010_(player)) {
                if (held.m_41619_()) m_142503_(slot.m_6201_(button == 0 ? in.m_41613_() : (in.m_41613_() + 1) / 2));
                else if (slot.m_5857_(held)) {
                    if (ItemStack.m_150942_(in, held)) m_142503_(slot.m_150656_(held, button == 0 ? held.m_41613_() : 1));
                    else if (held.m_41613_() <= slot.m_5866_(held)) { m_142503_(in); slot.m_5852_(held); }
                }
            }
            slot.m_6654_();
        }
    }
    /** moveItemStackTo: first onto stacks of the same item in slots from..to-1 (backwards if reverse), then into the first empty slot that takes it. */
    protected boolean m_38903_(ItemStack stack, int from, int to, boolean reverse) {
        boolean moved = false;
        for (int i = 0; i < to - from && stack.m_41753_() && !stack.m_41619_(); i++) {
            Slot slot = f_38839_.get(reverse ? to - 1 - i : from + i);
            ItemStack in = slot.m_7993_();
            int n = Math.min(stack.m_41613_(), slot.m_5866_(stack) - in.m_41613_());
            if (!in.m_41619_() && ItemStack.m_150942_(stack, in) && n > 0) { stack.m_41774_(n); in.m_41769_(n); slot.m_6654_(); moved = true; }
        }
        for (int i = 0; i < to - from && !stack.m_41619_(); i++) {
            Slot slot = f_38839_.get(reverse ? to - 1 - i : from + i);
            if (slot.m_7993_().m_41619_() && slot.m_5857_(stack)) { slot.m_5852_(stack.m_41620_(slot.m_6641_())); return true; }
        }
        return moved;
    }
}
