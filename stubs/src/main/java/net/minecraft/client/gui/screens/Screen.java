// Stand-in for the host (Minecraft): init builds the widgets, input goes to the children, render draws the renderables.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public abstract class Screen implements Renderable, GuiEventListener {
    protected final Component f_96539_;
    public final List<Renderable> f_169369_ = new ArrayList<>();
    private final List<GuiEventListener> children = new ArrayList<>();
    protected Minecraft f_96541_;
    public int f_96543_, f_96544_;
    protected Font f_96547_;
    private GuiEventListener focused;
    private boolean dragging, focusedSelf;

    protected Screen(Component title) { this.f_96539_ = title; }

    public Component m_96636_() { return f_96539_; }
    public Component getTitle() { return f_96539_; }
    public final void m_6575_(Minecraft mc, int w, int h) {
        f_96541_ = mc; f_96547_ = mc.f_91062_; f_96543_ = w; f_96544_ = h;
        m_169413_(); m_7522_(null); m_7856_();
    }
    public final void init(Minecraft mc, int w, int h) { m_6575_(mc, w, h); }
    protected void m_7856_() { }
    public void m_6574_(Minecraft mc, int w, int h) { m_6575_(mc, w, h); }
    protected void m_232761_() { m_169413_(); m_7522_(null); m_7856_(); }
    protected void m_267719_() { m_232761_(); }

    protected <T extends GuiEventListener & Renderable & NarratableEntry> T m_142416_(T w) { f_169369_.add(w); children.add(w); return w; }
    protected <T extends GuiEventListener & Renderable & NarratableEntry> T addRenderableWidget(T w) { return m_142416_(w); }
    protected <T extends Renderable> T m_169394_(T r) { f_169369_.add(r); return r; }
    protected <T extends Renderable> T addRenderableOnly(T r) { return m_169394_(r); }
    protected <T extends GuiEventListener & NarratableEntry> T m_7787_(T w) { children.add(w); return w; }
    protected <T extends GuiEventListener & NarratableEntry> T addWidget(T w) { return m_7787_(w); }
    protected void m_169411_(GuiEventListener w) { if (w instanceof Renderable r) f_169369_.remove(r); children.remove(w); }
    protected void removeWidget(GuiEventListener w) { m_169411_(w); }
    protected void m_169413_() { f_169369_.clear(); children.clear(); }
    protected void clearWidgets() { m_169413_(); }
    public List<? extends GuiEventListener> m_6702_() { return children; }
    public List<? extends GuiEventListener> children() { return children; }
    public List<Renderable> renderables() { return f_169369_; }

    @Override public void m_88315_(GuiGraphics g, int mx, int my, float pt) { for (Renderable r : new ArrayList<>(f_169369_)) r.m_88315_(g, mx, my, pt); }
    public void render(GuiGraphics g, int mx, int my, float pt) { m_88315_(g, mx, my, pt); }
    /**
     * Draws nothing, unlike Minecraft, which shades the screen with a gradient or draws its
     * background texture.
     */
    public void m_280273_(GuiGraphics g) { }
    public void renderBackground(GuiGraphics g) { m_280273_(g); }
    public void m_280039_(GuiGraphics g) { }
    public void m_86600_() { }
    public void tick() { m_86600_(); }
    public void m_7861_() { }
    public void removed() { m_7861_(); }
    public void m_7379_() { f_96541_.m_91152_(null); }
    public void onClose() { m_7379_(); }
    public boolean m_7043_() { return true; }
    public boolean isPauseScreen() { return m_7043_(); }
    public boolean m_6913_() { return true; }
    public boolean shouldCloseOnEsc() { return m_6913_(); }

    public GuiEventListener m_7222_() { return focused; }
    public GuiEventListener getFocused() { return focused; }
    public void m_7522_(GuiEventListener l) {
        if (focused != null && focused != l) focused.m_93692_(false);
        if (l != null) l.m_93692_(true);
        focused = l;
    }
    public void setFocused(GuiEventListener l) { m_7522_(l); }
    public boolean m_7282_() { return dragging; }
    public void m_7897_(boolean d) { dragging = d; }
    @Override public void m_93692_(boolean f) { focusedSelf = f; }
    @Override public boolean m_93696_() { return focusedSelf; }
    public Optional<GuiEventListener> m_94729_(double x, double y) {
        for (GuiEventListener l : children) if (l.m_5953_(x, y)) return Optional.of(l);
        return Optional.empty();
    }

    @Override public boolean m_6375_(double x, double y, int button) {
        for (GuiEventListener l : new ArrayList<>(children)) {
            if (l.m_6375_(x, y, button)) { m_7522_(l); if (button == 0) m_7897_(true); return true; }
        }
        return false;
    }
    public boolean mouseClicked(double x, double y, int button) { return m_6375_(x, y, button); }
    @Override public boolean m_6348_(double x, double y, int button) {
        m_7897_(false);
        return m_94729_(x, y).filter(l -> l.m_6348_(x, y, button)).isPresent();
    }
    public boolean mouseReleased(double x, double y, int button) { return m_6348_(x, y, button); }
    @Override public boolean m_7979_(double x, double y, int button, double dx, double dy) {
        return focused != null && dragging && button == 0 && focused.m_7979_(x, y, button, dx, dy);
    }
    public boolean mouseDragged(double x, double y, int button, double dx, double dy) { return m_7979_(x, y, button, dx, dy); }
    @Override public boolean m_6050_(double x, double y, double delta) { return m_94729_(x, y).filter(l -> l.m_6050_(x, y, delta)).isPresent(); }
    public boolean mouseScrolled(double x, double y, double delta) { return m_6050_(x, y, delta); }
    @Override public boolean m_7933_(int key, int scan, int mods) {
        // Only Escape and the focused child are handled; Minecraft's Screen also moves focus with
        // Tab and the arrow keys.
        if (key == 256 && m_6913_()) { m_7379_(); return true; }
        return focused != null && focused.m_7933_(key, scan, mods);
    }
    public boolean keyPressed(int key, int scan, int mods) { return m_7933_(key, scan, mods); }
    @Override public boolean m_7920_(int key, int scan, int mods) { return focused != null && focused.m_7920_(key, scan, mods); }
    @Override public boolean m_5534_(char c, int mods) { return focused != null && focused.m_5534_(c, mods); }
    public boolean charTyped(char c, int mods) { return m_5534_(c, mods); }
    @Override public boolean m_5953_(double x, double y) { return true; }

    /**
     * Reads the keys of a fixed window handle 1, unlike Minecraft, which asks GLFW about the game
     * window's own handle.
     */
    public static boolean m_96638_() { return org.lwjgl.glfw.GLFW.glfwGetKey(1L, 340) == 1 || org.lwjgl.glfw.GLFW.glfwGetKey(1L, 344) == 1; }
    public static boolean hasShiftDown() { return m_96638_(); }
    /**
     * Checks only the Control keys, where Minecraft checks the Command keys instead on macOS.
     */
    public static boolean m_96637_() { return org.lwjgl.glfw.GLFW.glfwGetKey(1L, 341) == 1 || org.lwjgl.glfw.GLFW.glfwGetKey(1L, 345) == 1; }
    public static boolean hasControlDown() { return m_96637_(); }
    public static boolean m_96639_() { return org.lwjgl.glfw.GLFW.glfwGetKey(1L, 342) == 1 || org.lwjgl.glfw.GLFW.glfwGetKey(1L, 346) == 1; }
    public static boolean hasAltDown() { return m_96639_(); }
}
