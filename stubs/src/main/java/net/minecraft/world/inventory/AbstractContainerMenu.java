// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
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
    public void m_6877_(Player player) {}
    public void removed(Player player) { m_6877_(player); }
    public void m_38946_() {}
    public void broadcastChanges() { m_38946_(); }
    public ItemStack m_142621_() { return carried; }
    public ItemStack getCarried() { return carried; }
    public void m_142503_(ItemStack stack) { carried = stack; }
    public void setCarried(ItemStack stack) { carried = stack; }
    public void m_150399_(int slot, int button, ClickType type, Player player) {}
    protected boolean m_38903_(ItemStack stack, int from, int to, boolean reverse) { return false; }
}
