/*
 * Opens the shared HudLayoutScreen with 0 as its second argument and exposes a 124 by 58 preview
 * size.
 */
package com.obsadex.jujutsuslop.gui;

import net.minecraft.client.gui.screens.Screen;

public final class AbilityHudSettingsScreen extends HudLayoutScreen {
    public static final int PREVIEW_W = 124, PREVIEW_H = 58;
    public AbilityHudSettingsScreen(Screen parent) { super(parent, 0); }
}
