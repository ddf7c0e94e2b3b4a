/*
 * Opens the shared DefenseScreen in dodge mode by passing false as its last argument; embedded
 * defaults to false.
 */
package com.obsadex.jujutsuslop.client.defense;

import net.minecraft.client.gui.screens.Screen;

public final class DefenseDodgeScreen extends DefenseScreen {
    public DefenseDodgeScreen(Screen parent) {
        this(parent, false);
    }

    public DefenseDodgeScreen(Screen parent, boolean embedded) {
        super(parent, embedded, false);
    }
}
