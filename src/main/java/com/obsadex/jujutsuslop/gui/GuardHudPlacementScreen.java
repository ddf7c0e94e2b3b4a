/*
 * Passes 3 and the parent screen to HudLayoutScreen, and declares public preview dimensions of 160
 * by 72.
 */
package com.obsadex.jujutsuslop.gui;

import net.minecraft.client.gui.screens.Screen;

public final class GuardHudPlacementScreen extends HudLayoutScreen {
    public static final int PREVIEW_W = 160, PREVIEW_H = 72;

    public GuardHudPlacementScreen(Screen parent) {
        super(parent, 3);
    }
}
