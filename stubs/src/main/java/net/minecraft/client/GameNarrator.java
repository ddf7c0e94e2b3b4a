// Stand-in for the host (Minecraft): only what the mod calls; narration is recorded, not spoken.
package net.minecraft.client;

import net.minecraft.network.chat.Component;

import java.util.ArrayList;
import java.util.List;

public class GameNarrator {
    public final List<String> said = new ArrayList<>();
    public void m_93319_(Component c) { said.add(c.getString()); }
    public void m_93319_(String s) { said.add(s); }
    /**
     * Fixed false here.
     */
    public boolean m_93316_() { return false; }
}
