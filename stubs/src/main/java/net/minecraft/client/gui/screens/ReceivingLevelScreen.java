// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class ReceivingLevelScreen extends Screen {
    public ReceivingLevelScreen() { super(Component.m_237119_()); }
    @Override public boolean m_6913_() { return false; }
    @Override public boolean m_7043_() { return false; }
}
