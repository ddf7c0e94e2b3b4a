// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;

public class Gui {
    protected final Minecraft f_92986_;
    public Gui(Minecraft mc) { this.f_92986_ = mc; }
}
