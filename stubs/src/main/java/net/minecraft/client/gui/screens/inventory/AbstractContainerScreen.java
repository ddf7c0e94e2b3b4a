// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen implements MenuAccess<T> {
    protected final T f_97732_;
    protected final Component f_169604_;
    protected net.minecraft.world.inventory.Slot f_97734_;
    protected int f_97726_ = 176, f_97727_ = 166, f_97735_, f_97736_, f_97728_ = 8, f_97729_ = 6, f_97730_ = 8, f_97731_;

    public AbstractContainerScreen(T menu, Inventory inv, Component title) {
        super(title); this.f_97732_ = menu; this.f_169604_ = Component.m_237113_("Inventory"); this.f_97731_ = f_97727_ - 94;
    }
    @Override protected void m_7856_() { f_97735_ = (f_96543_ - f_97726_) / 2; f_97736_ = (f_96544_ - f_97727_) / 2; }
    @Override public void m_88315_(GuiGraphics g, int mx, int my, float pt) { m_7286_(g, pt, mx, my); super.m_88315_(g, mx, my, pt); m_280003_(g, mx, my); }
    protected abstract void m_7286_(GuiGraphics g, float pt, int mx, int my);
    protected void m_280003_(GuiGraphics g, int mx, int my) { g.m_280614_(f_96547_, f_96539_, f_97728_, f_97729_, 0x404040, false); }
    protected void m_280072_(GuiGraphics g, int mx, int my) { }
    @Override public T m_6262_() { return f_97732_; }
    @Override public boolean m_7043_() { return false; }
}
