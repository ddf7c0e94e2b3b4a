/*
 * Opens the shared DefenseScreen in guard mode by passing true as its last argument; embedded
 * defaults to false.
 */
package com.obsadex.jujutsuslop.client.defense;

import net.minecraft.client.gui.screens.Screen;

public final class DefenseGuardScreen extends DefenseScreen {
    public DefenseGuardScreen(Screen parent) {
        this(parent, false);
    }

    public DefenseGuardScreen(Screen parent, boolean embedded) {
        super(parent, embedded, true);
    }
}
