package com.obsadex.jujutsuslop.client;

import net.minecraft.client.gui.screens.Screen;

/** The GUI preview command is switched off, so no preview is ever shown in place of the real screen. */
public final class GuiPreviewCommand {
    /**
     * Returns the given screen unchanged, null included, so every caller can route through it.
     */
    public static Screen displayedScreen(Screen screen) { return screen; }

    private GuiPreviewCommand() {}
}
