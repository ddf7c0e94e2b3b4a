// Stand-in for the host (Blaze3D): only what the mod calls.
package com.mojang.blaze3d.platform;

public final class Window {
    public static final long HANDLE = 1L;
    private int guiScaledWidth, guiScaledHeight;
    private double guiScale;
    public Window(int guiScaledWidth, int guiScaledHeight, double guiScale) { this.guiScaledWidth = guiScaledWidth; this.guiScaledHeight = guiScaledHeight; this.guiScale = guiScale; }
    public long m_85439_() { return HANDLE; }
    public long getWindow() { return HANDLE; }
    /**
     * Pixel size is derived from GUI-scaled size times scale, reversing the host's order.
     */
    public int m_85441_() { return (int) (guiScaledWidth * guiScale); }
    public int getWidth() { return m_85441_(); }
    public int m_85442_() { return (int) (guiScaledHeight * guiScale); }
    public int getHeight() { return m_85442_(); }
    public int m_85443_() { return m_85441_(); }
    public int m_85444_() { return m_85442_(); }
    public int getScreenWidth() { return m_85441_(); }
    public int getScreenHeight() { return m_85442_(); }
    public int m_85445_() { return guiScaledWidth; }
    public int getGuiScaledWidth() { return guiScaledWidth; }
    public int m_85446_() { return guiScaledHeight; }
    public int getGuiScaledHeight() { return guiScaledHeight; }
    public double m_85449_() { return guiScale; }
    public double getGuiScale() { return guiScale; }
    /**
     * Only the scale changes, so the pixel size moves; the host keeps the pixel size and
     * recomputes the scaled size.
     */
    public void m_85378_(double scale) { guiScale = scale; }
    public void resize(int w, int h, double scale) { guiScaledWidth = w; guiScaledHeight = h; guiScale = scale; }
}
