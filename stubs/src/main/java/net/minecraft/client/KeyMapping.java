// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.settings.IKeyConflictContext;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.client.settings.KeyModifier;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class KeyMapping implements Comparable<KeyMapping> {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();
    private final String name;
    private final String category;
    private final InputConstants.Key defaultKey;
    private InputConstants.Key key;
    private IKeyConflictContext context;
    private KeyModifier modifier;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) { this(name, InputConstants.Type.KEYSYM, keyCode, category); }
    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) { this(name, KeyConflictContext.UNIVERSAL, KeyModifier.NONE, type, keyCode, category); }
    public KeyMapping(String name, IKeyConflictContext ctx, InputConstants.Type type, int keyCode, String category) { this(name, ctx, KeyModifier.NONE, type, keyCode, category); }
    public KeyMapping(String name, IKeyConflictContext ctx, KeyModifier mod, InputConstants.Type type, int keyCode, String category) { this(name, ctx, mod, type.m_84895_(keyCode), category); }
    public KeyMapping(String name, IKeyConflictContext ctx, KeyModifier mod, InputConstants.Key key, String category) {
        this.name = name; this.category = category; this.defaultKey = key; this.key = key; this.context = ctx; this.modifier = mod;
        ALL.put(name, this);
    }

    public static KeyMapping byName(String name) { return ALL.get(name); }
    public static Collection<KeyMapping> all() { return Collections.unmodifiableCollection(ALL.values()); }
    public static void click(String name) { KeyMapping k = ALL.get(name); if (k != null) k.press(); }
    public static void m_90835_(InputConstants.Key key) { for (KeyMapping k : ALL.values()) if (k.key.equals(key)) k.clickCount++; }
    public static void m_90837_(InputConstants.Key key, boolean down) { for (KeyMapping k : ALL.values()) if (k.key.equals(key)) k.m_7249_(down); }
    public static void m_90854_() { }
    public static void m_90855_() { for (KeyMapping k : ALL.values()) k.m_7249_(false); }
    /** Every mapping goes up and drops its pending clicks (the game does this when a screen opens). */
    public static void releaseAll() { for (KeyMapping k : ALL.values()) { k.clickCount = 0; k.m_7249_(false); } }

    public void press() { m_7249_(true); clickCount++; }
    /**
     * Only lifts the key and keeps pending clicks. The game's release also sets the click count to
     * zero.
     */
    public void release() { m_7249_(false); }
    public void m_7249_(boolean d) { down = d; }
    public void setDown(boolean d) { m_7249_(d); }
    public boolean m_90857_() { return down; }
    public boolean isDown() { return down; }
    public boolean m_90859_() { if (clickCount == 0) return false; clickCount--; return true; }
    public boolean consumeClick() { return m_90859_(); }
    public int clicks() { return clickCount; }
    public String m_90860_() { return name; }
    public String getName() { return name; }
    public String m_90858_() { return category; }
    public String getCategory() { return category; }
    public InputConstants.Key getKey() { return key; }
    public InputConstants.Key m_90861_() { return defaultKey; }
    public InputConstants.Key getDefaultKey() { return defaultKey; }
    public void m_90848_(InputConstants.Key k) { key = k; }
    public void setKey(InputConstants.Key k) { key = k; }
    public boolean m_90862_() { return key.equals(InputConstants.f_84822_); }
    public boolean isUnbound() { return m_90862_(); }
    public Component m_90863_() { return key.m_84875_(); }
    public Component getTranslatedKeyMessage() { return m_90863_(); }
    /**
     * The scancode is ignored, so scancode mappings never match. The game compares the scancode
     * when the mapping's keysym is unknown.
     */
    public boolean m_90832_(int keysym, int scancode) { return key.m_84868_() == InputConstants.Type.KEYSYM && key.m_84873_() == keysym && keysym != -1; }
    public boolean matches(int keysym, int scancode) { return m_90832_(keysym, scancode); }
    public boolean m_90830_(int button) { return key.m_84868_() == InputConstants.Type.MOUSE && key.m_84873_() == button; }
    public boolean matchesMouse(int button) { return m_90830_(button); }
    public KeyModifier getKeyModifier() { return modifier; }
    public KeyModifier getDefaultKeyModifier() { return KeyModifier.NONE; }
    public IKeyConflictContext getKeyConflictContext() { return context; }
    public void setKeyConflictContext(IKeyConflictContext c) { context = c; }
    public void setKeyModifierAndCode(KeyModifier mod, InputConstants.Key k) { modifier = mod; key = k; }
    /**
     * Compares keys only. Forge also checks the conflict context and the held modifier.
     */
    public boolean isActiveAndMatches(InputConstants.Key k) { return k.equals(key); }
    /**
     * Sorts categories and names alphabetically by raw string. The game uses its own category
     * order and translated names.
     */
    @Override public int compareTo(KeyMapping o) { return category.equals(o.category) ? name.compareTo(o.name) : category.compareTo(o.category); }
}
