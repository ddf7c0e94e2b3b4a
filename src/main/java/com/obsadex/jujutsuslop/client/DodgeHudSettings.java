/*
 * Holds the dodge HUD placement and look as fractions that are read from and written to the client
 * config, and turns them into a pixel rectangle for a given screen size. load and save move the
 * four values through ModConfigs, bounds places the panel, and at converts a dragged pixel
 * position back into stored fractions.
 */
package com.obsadex.jujutsuslop.client;

import com.obsadex.jujutsuslop.ModConfigs;

public record DodgeHudSettings(double x, double y, double size, double opacity) {
  public static final DodgeHudSettings DEFAULT = new DodgeHudSettings(-1, -1, 1, 1);
  public static final double WIDTH = 124, HEIGHT = 58;

  /**
   * Non-finite values fall back to their defaults and finite ones are clamped. A negative x or y
   * means automatic placement in bounds.
   */
  public DodgeHudSettings {
    x = finite(x, -1, -1, 1);
    y = finite(y, -1, -1, 1);
    size = finite(size, 1, 0.5, 2.5);
    opacity = finite(opacity, 1, 0, 1);
  }

  private static double finite(double v, double fallback, double min, double max) {
    return Double.isFinite(v) ? Math.max(min, Math.min(max, v)) : fallback;
  }

  public static DodgeHudSettings load() {
    return new DodgeHudSettings(
        ModConfigs.DODGE_HUD_X.get(), ModConfigs.DODGE_HUD_Y.get(),
        ModConfigs.DODGE_HUD_SIZE.get(), ModConfigs.DODGE_HUD_OPACITY.get());
  }

  public void save() {
    ModConfigs.DODGE_HUD_X.set(x);
    ModConfigs.DODGE_HUD_Y.set(y);
    ModConfigs.DODGE_HUD_SIZE.set(size);
    ModConfigs.DODGE_HUD_OPACITY.set(opacity);
    ModConfigs.CLIENT_SPEC.save();
  }

  public record Bounds(double x, double y, double scale) {
    public double width() { return WIDTH * scale; }
    public double height() { return HEIGHT * scale; }
    public boolean contains(double mx, double my) {
      return mx >= x && my >= y && mx < x + width() && my < y + height();
    }
  }

  public Bounds bounds(int width, int height) {
    // This is the largest scale that keeps the 124×58 panel inside a 4-pixel margin, so the size
    // setting can shrink the panel but never make it overflow the screen.
    double fit = Math.max(0.01, Math.min((width - 8) / WIDTH, (height - 8) / HEIGHT));
    double scale = Math.min(fit, size);
    double travelX = Math.max(0, width - 8.0 - WIDTH * scale);
    double travelY = Math.max(0, height - 8.0 - HEIGHT * scale);
    // Automatic x sits just right of centre: on a 427-wide screen at scale 1 this is min(297,
    // 217.5) = 217.5.
    double xx = x < 0 ? Math.min((width - WIDTH * scale) - 6, width / 2.0 + 4) : 4 + x * travelX;
    double yy = y < 0 ? height - 100 * scale : 4 + y * travelY;
    return new Bounds(Math.max(4, Math.min(4 + travelX, xx)), Math.max(4, Math.min(4 + travelY, yy)), scale);
  }

  public DodgeHudSettings at(double pixelX, double pixelY, int width, int height) {
    Bounds b = bounds(width, height);
    return new DodgeHudSettings((pixelX - 4) / Math.max(1, width - 8 - b.width()),
        (pixelY - 4) / Math.max(1, height - 8 - b.height()), size, opacity).normalized();
  }

  /**
   * Drops negative fractions so that a dragged panel never falls back to automatic placement.
   */
  private DodgeHudSettings normalized() {
    return new DodgeHudSettings(Math.max(0, x), Math.max(0, y), size, opacity);
  }
}
