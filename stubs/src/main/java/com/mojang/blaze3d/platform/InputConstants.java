// Stand-in for the host (Blaze3D): only what the mod calls.
package com.mojang.blaze3d.platform;

import net.minecraft.network.chat.Component;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class InputConstants {
    public static final int KEY_B = 66, KEY_E = 69, KEY_J = 74, KEY_K = 75, KEY_V = 86, KEY_LSHIFT = 340, KEY_RSHIFT = 344,
            KEY_LCONTROL = 341, KEY_LALT = 342, KEY_ESCAPE = 256, KEY_SPACE = 32, KEY_RETURN = 257, UNKNOWN_KEY = -1;
    public static final Key f_84822_ = Type.KEYSYM.m_84895_(-1);
    public static final Key UNKNOWN = f_84822_;
    private static final Set<Integer> HELD_KEYS = ConcurrentHashMap.newKeySet();
    private static final Set<Integer> HELD_BUTTONS = ConcurrentHashMap.newKeySet();
    // Every keyboard key and mouse button is known by its name from the start, as the host's key table is.
    static { for (int c = 32; c <= 348; c++) Type.KEYSYM.m_84895_(c); for (int b = 0; b < 8; b++) Type.MOUSE.m_84895_(b); }

    public static void holdKey(int key) { HELD_KEYS.add(key); }
    public static void releaseKey(int key) { HELD_KEYS.remove(key); }
    public static void holdMouseButton(int button) { HELD_BUTTONS.add(button); }
    public static void releaseMouseButton(int button) { HELD_BUTTONS.remove(button); }
    public static void releaseAll() { HELD_KEYS.clear(); HELD_BUTTONS.clear(); }
    public static boolean isHeld(int key) { return HELD_KEYS.contains(key); }
    public static boolean isButtonHeld(int button) { return HELD_BUTTONS.contains(button); }

    /**
     * The window handle is ignored and held state comes from holdKey and releaseKey, not from the
     * real keyboard as in the host.
     */
    public static boolean m_84830_(long window, int key) { return HELD_KEYS.contains(key); }
    public static boolean isKeyDown(long window, int key) { return m_84830_(window, key); }
    public static Key m_84827_(int keysym, int scancode) { return keysym == -1 ? Type.SCANCODE.m_84895_(scancode) : Type.KEYSYM.m_84895_(keysym); }
    public static Key getKey(int keysym, int scancode) { return m_84827_(keysym, scancode); }
    /**
     * An unknown or unparsable name gives the unknown key here, where the host throws
     * IllegalArgumentException.
     */
    public static Key m_84851_(String name) {
        for (Type t : Type.values()) { Key k = t.byName.get(name); if (k != null) return k; }
        for (Type t : Type.values()) if (name.startsWith(t.prefix + ".")) {
            try { return t.m_84895_(Integer.parseInt(name.substring(name.lastIndexOf('.') + 1))); } catch (NumberFormatException e) { break; }
        }
        return f_84822_;
    }
    public static Key getKey(String name) { return m_84851_(name); }

    public enum Type {
        KEYSYM("key.keyboard"), SCANCODE("scancode"), MOUSE("key.mouse");
        final String prefix;
        final Map<Integer, Key> byCode = new HashMap<>();
        final Map<String, Key> byName = new HashMap<>();
        Type(String prefix) { this.prefix = prefix; }
        public Key m_84895_(int code) {
            return byCode.computeIfAbsent(code, c -> { Key k = new Key(prefix + "." + (c == -1 ? "unknown" : this == MOUSE ? mouseName(c) : keyName(c)), this, c); byName.put(k.m_84874_(), k); return k; });
        }
        public Key getOrCreate(int code) { return m_84895_(code); }
        private static String mouseName(int c) { return c == 0 ? "left" : c == 1 ? "right" : c == 2 ? "middle" : String.valueOf(c + 1); }
        private static String keyName(int c) {
            if (c >= 65 && c <= 90) return String.valueOf((char) (c + 32));
            if (c >= 48 && c <= 57) return String.valueOf((char) c);
            if (c >= 290 && c <= 314) return "f" + (c - 289);
            return switch (c) { case 32 -> "space"; case 256 -> "escape"; case 257 -> "enter"; case 258 -> "tab"; case 259 -> "backspace";
                case 262 -> "right"; case 263 -> "left"; case 264 -> "down"; case 265 -> "up"; case 268 -> "home"; case 269 -> "end";
                case 340 -> "left.shift"; case 341 -> "left.control"; case 342 -> "left.alt"; case 344 -> "right.shift";
                case 345 -> "right.control"; case 346 -> "right.alt"; case 335 -> "keypad.enter"; default -> String.valueOf(c); };
        }
    }

    public static final class Key {
        private final String name;
        private final Type type;
        private final int value;
        Key(String name, Type type, int value) { this.name = name; this.type = type; this.value = value; }
        public Type m_84868_() { return type; }
        public Type getType() { return type; }
        public int m_84873_() { return value; }
        public int getValue() { return value; }
        public String m_84874_() { return name; }
        public String getName() { return name; }
        public Component m_84875_() { return Component.m_237113_(label()); }
        public Component getDisplayName() { return m_84875_(); }
        /**
         * Display names are literal text built from the key name, not translated labels as in the
         * host.
         */
        private String label() {
            if (value == -1) return "Not bound";
            String s = name.substring(name.indexOf('.', name.indexOf('.') + 1) + 1);
            return type == Type.MOUSE ? "Button " + (value + 1) : s.length() == 1 ? s.toUpperCase() : s.replace('.', ' ');
        }
        @Override public String toString() { return name; }
    }
}
