/*
 * Uses the same placement scheme as the dodge HUD settings, but for the 280×100 clash panel and
 * the CLASH_HUD_* config entries. Fractions are clamped on construction, bounds turns them into a
 * scaled pixel rectangle, and at maps a dragged pixel position back into fractions.
 */
package com.obsadex.jujutsuslop.client;

import com.obsadex.jujutsuslop.ModConfigs;

public record DomainClashHudSettings(double x, double y, double size, double opacity) {
  public static final DomainClashHudSettings DEFAULT = new DomainClashHudSettings(-1, -1, 1, 1);
  public static final double WIDTH = 280, HEIGHT = 100;
  public DomainClashHudSettings {
    x = finite(x, -1, -1, 1); y = finite(y, -1, -1, 1);
    size = finite(size, 1, .5, 2.5); opacity = finite(opacity, 1, 0, 1);
  }
  private static double finite(double v, double fallback, double min, double max) { return Double.isFinite(v) ? Math.max(min, Math.min(max, v)) : fallback; }
  public static DomainClashHudSettings load() { return new DomainClashHudSettings(ModConfigs.CLASH_HUD_X.get(), ModConfigs.CLASH_HUD_Y.get(), ModConfigs.CLASH_HUD_SIZE.get(), ModConfigs.CLASH_HUD_OPACITY.get()); }
  public void save() { ModConfigs.CLASH_HUD_X.set(x); ModConfigs.CLASH_HUD_Y.set(y); ModConfigs.CLASH_HUD_SIZE.set(size); ModConfigs.CLASH_HUD_OPACITY.set(opacity); ModConfigs.CLIENT_SPEC.save(); }
  public record Bounds(double x, double y, double scale) {
    public double width() { return WIDTH * scale; } public double height() { return HEIGHT * scale; }
    public boolean contains(double mx, double my) { return mx >= x && my >= y && mx < x+width() && my < y+height(); }
  }
  public Bounds bounds(int width, int height) {
    // On a 427×240 screen the width limits the fit to (427 - 8) / 280 ≈ 1.50, so a size of 2 is
    // drawn at about 1.50.
    double fit = Math.max(.01, Math.min((width - 8)/WIDTH, (height - 8)/HEIGHT));
    double scale = Math.min(fit, size);
    double tw = Math.max(0, width - 8 - WIDTH * scale), th = Math.max(0, height - 8 - HEIGHT * scale);
    // Automatic placement centres the panel horizontally and puts it 30 pixels from the top.
    double xx = x < 0 ? (width - WIDTH * scale)/2 : 4 + x * tw;
    double yy = y < 0 ? 30 : 4 + y * th;
    return new Bounds(Math.max(4, Math.min(4 + tw, xx)), Math.max(4, Math.min(4 + th, yy)), scale);
  }
  public DomainClashHudSettings at(double pixelX, double pixelY, int width, int height) {
    Bounds b = bounds(width,height);
    // Dividing by the free travel makes a panel at the left margin map to 0 and one at the far
    // edge map to 1.
    return new DomainClashHudSettings((pixelX - 4)/Math.max(1,width - 8 - b.width()), (pixelY - 4)/Math.max(1,height - 8 - b.height()), size, opacity).normalized();
  }
  private DomainClashHudSettings normalized() { return new DomainClashHudSettings(Math.max(0,x), Math.max(0,y), size, opacity); }
}
