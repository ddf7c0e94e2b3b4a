// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.server.ServerLifecycleHooks;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen implements MenuAccess<T> {
    protected final T f_97732_;
    protected final Component f_169604_;
    protected Slot f_97734_;
    protected int f_97726_ = 176, f_97727_ = 166, f_97735_, f_97736_, f_97728_ = 8, f_97729_ = 6, f_97730_ = 8, f_97731_;

    public AbstractContainerScreen(T menu, Inventory inv, Component title) {
        // A fixed literal label, where Minecraft uses the inventory's translated display name.
        super(title); this.f_97732_ = menu; this.f_169604_ = Component.m_237113_("Inventory"); this.f_97731_ = f_97727_ - 94;
    }
    @Override protected void m_7856_() { f_97735_ = (f_96543_ - f_97726_) / 2; f_97736_ = (f_96544_ - f_97727_) / 2; follow(); }
    /** The background, the widgets, then (relative to the panel) each active slot's stack, the labels and the carried stack at the mouse; the slot under the mouse is the hovered one. */
    @Override public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        m_7286_(g, pt, mx, my);
        super.m_88315_(g, mx, my, pt);
        g.m_280168_().m_85836_();
        g.m_280168_().m_85837_(f_97735_, f_97736_, 0);
        f_97734_ = null;
        for (Slot slot : f_97732_.f_38839_) {
            if (!slot.m_6659_()) continue;
            m_280092_(g, slot);
            if (m_97774_(slot, mx, my)) f_97734_ = slot;
        }
        m_280003_(g, mx, my);
        ItemStack carried = f_97732_.m_142621_();
        if (!carried.m_41619_()) { g.m_280480_(carried, mx - f_97735_ - 8, my - f_97736_ - 8); g.m_280370_(f_96547_, carried, mx - f_97735_ - 8, my - f_97736_ - 8); }
        g.m_280168_().m_85849_();
    }
    protected void m_280092_(GuiGraphics g, Slot slot) { g.m_280480_(slot.m_7993_(), slot.f_40220_, slot.f_40221_); g.m_280370_(f_96547_, slot.m_7993_(), slot.f_40220_, slot.f_40221_); }
    protected boolean m_97774_(Slot slot, double mx, double my) { return m_6774_(slot.f_40220_, slot.f_40221_, 16, 16, mx, my); }
    protected boolean m_6774_(int x, int y, int w, int h, double mx, double my) { mx -= f_97735_; my -= f_97736_; return mx >= x - 1 && mx < x + w + 1 && my >= y - 1 && my < y + h + 1; }
    private Slot m_97744_(double mx, double my) { for (Slot slot : f_97732_.f_38839_) if (m_97774_(slot, mx, my) && slot.m_6659_()) return slot; return null; }
    /** A click on a slot: left or right picks up, places or swaps; with shift held, a quick move. */
    @Override public boolean m_6375_(double mx, double my, int button) {
        if (super.m_6375_(mx, my, button)) return true;
        Slot slot = m_97744_(mx, my);
        // A click away from every slot does nothing here; Minecraft throws the carried stack when
        // outside the panel.
        if (slot == null) return false;
        m_6597_(slot, slot.f_40225_, button, m_96638_() ? ClickType.QUICK_MOVE : ClickType.PICKUP);
        return true;
    }
    /** The click packet: the server player's open menu of this id does the click, and this menu follows it. */
    protected void m_6597_(Slot slot, int index, int button, ClickType type) {
        ServerPlayer server = server();
        if (server == null || server.f_36096_.f_38840_ != f_97732_.f_38840_ || !server.f_36096_.m_6875_(server)) return;
        server.f_36096_.m_150399_(index, button, type, server);
        follow();
    }
    /** The close packet: the server player's menu is removed and their own inventory menu is open again. */
    @Override public void m_7379_() {
        ServerPlayer server = server();
        if (server != null && server.f_36096_.f_38840_ == f_97732_.f_38840_) { server.f_36096_.m_6877_(server); server.m_6915_(); }
        super.m_7379_();
    }
    /** The host's container sync: this menu's slots and carried stack take those of the server player's menu of the same id. */
    private void follow() {
        ServerPlayer server = server();
        if (server == null || server.f_36096_.f_38840_ != f_97732_.f_38840_) return;
        for (int i = 0; i < f_97732_.f_38839_.size(); i++) f_97732_.f_38839_.get(i).m_5852_(server.f_36096_.f_38839_.get(i).m_7993_().m_41777_());
        f_97732_.m_142503_(server.f_36096_.m_142621_().m_41777_());
    }
    private ServerPlayer server() {
        MinecraftServer s = ServerLifecycleHooks.getCurrentServer();
        return s == null || f_96541_.f_91074_ == null ? null : s.getPlayerList().m_11259_(f_96541_.f_91074_.m_20148_());
    }
    protected abstract void m_7286_(GuiGraphics g, float pt, int mx, int my);
    /**
     * Only the title is drawn; Minecraft also draws the inventory label.
     */
    protected void m_280003_(GuiGraphics g, int mx, int my) { g.m_280614_(f_96547_, f_96539_, f_97728_, f_97729_, 0x404040, false); }
    /**
     * Empty, unlike Minecraft, which shows the hovered stack's tooltip.
     */
    protected void m_280072_(GuiGraphics g, int mx, int my) { }
    @Override public T m_6262_() { return f_97732_; }
    @Override public boolean m_7043_() { return false; }
}
