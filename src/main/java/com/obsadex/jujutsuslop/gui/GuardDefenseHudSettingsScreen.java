/*
 * Passes 2 and the parent screen to HudLayoutScreen, and declares public preview dimensions of 124
 * by 58.
 */
package com.obsadex.jujutsuslop.gui;

import net.minecraft.client.gui.screens.Screen;

public final class GuardDefenseHudSettingsScreen extends HudLayoutScreen {
    public static final int PREVIEW_W = 124, PREVIEW_H = 58;
    public GuardDefenseHudSettingsScreen(Screen parent) { super(parent, 2); }
}
