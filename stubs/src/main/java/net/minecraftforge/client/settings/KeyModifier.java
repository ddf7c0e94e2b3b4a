// Stand-in for the host (Forge): only what the mod calls.
package net.minecraftforge.client.settings;

import net.minecraft.client.gui.screens.Screen;

public enum KeyModifier {
    CONTROL, SHIFT, ALT, NONE;

    public static final KeyModifier[] MODIFIER_VALUES = {SHIFT, CONTROL, ALT};

    public static KeyModifier getActiveModifier() {
        for (KeyModifier m : MODIFIER_VALUES) if (m.isActive(null)) return m;
        return NONE;
    }

    public boolean isActive(IKeyConflictContext conflictContext) {
        return switch (this) {
            case CONTROL -> Screen.m_96637_();
            case SHIFT -> Screen.m_96638_();
            case ALT -> Screen.m_96639_();
            // NONE is always active in this stub, whatever the context; in Forge it turns inactive
            // while another modifier is held.
            case NONE -> true;
        };
    }
}
