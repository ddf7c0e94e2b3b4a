/*
 * Stores extra modifier keys for each ability slot in a JSON file in the config folder and checks
 * them against raw key state. The file is loaded lazily on first access, and each change rewrites
 * the whole file. bind sets a slot's base key on its KeyMapping and stores the modifiers here.
 * held reads the physical keyboard and mouse and works out which slots' full chords are down, so
 * that bindings with more modifiers override simpler ones on the same base key.
 */
package com.obsadex.jujutsuslop;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.InputConstants;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.client.settings.KeyModifier;
import net.minecraftforge.fml.loading.FMLPaths;

import org.lwjgl.glfw.GLFW;

/**
 * Per-slot modifier keys for the ability slot bindings, stored in the config
 * folder. Each slot can require up to MAX modifier keys held together with
 * its bound key.
 */
public final class KeyModifiers {

    /**
     * Extra keys allowed per slot; excess entries are dropped both on load and on set.
     */
    public static final int MAX = 2;

    /**
     * The file is named jujutsuslop_keymods.json and stored in the game's config folder.
     */
    private static final Path PATH =
            FMLPaths.CONFIGDIR.get().resolve("jujutsuslop_keymods.json");
    /**
     * One list per slot, indexed 0..19, filled in by ensure.
     */
    private static final List<List<InputConstants.Key>> mods = new ArrayList<>();
    /**
     * Set before the file is read, so a failed or partial read is never retried during the
     * session.
     */
    private static boolean loaded;

    /**
     * Creates all twenty empty lists first, so get and set work even when the file is missing or
     * unreadable.
     */
    private static void ensure() {
        if (loaded) return;
        loaded = true;
        for (int i = 0; i < 20; i++) mods.add(new ArrayList<>());
        if (!Files.exists(PATH)) return;
        try (Reader reader = new InputStreamReader(
                Files.newInputStream(PATH), StandardCharsets.UTF_8)) {
            var json = JsonParser.parseReader(reader).getAsJsonObject();
            for (int i = 0; i < 20; i++) {
                // A missing slot_N entry leaves that slot with no modifiers.
                var arr = json.has("slot_" + (i + 1))
                        ? json.getAsJsonArray("slot_" + (i + 1)) : null;
                if (arr == null) continue;
                for (JsonElement e : arr) {
                    // Only the first MAX entries are kept; for example, a stored array of three
                    // names keeps the first two.
                    if (mods.get(i).size() >= MAX) break;
                    try {
                        // Each name is parsed on its own, so one bad entry is skipped without
                        // losing the rest.
                        mods.get(i).add(InputConstants.m_84851_(e.getAsString()));
                    } catch (Exception ignored) {}
                }
            }
        } catch (Exception e) {
            // An unreadable or malformed file is only logged; slots read before the failure keep
            // their entries and the rest stay empty.
            JujutsuSlop.LOGGER.warn("Could not read key modifiers: {}", e.getMessage());
        }
    }

    public static List<InputConstants.Key> get(int slot) {
        ensure();
        // An out-of-range slot gives an empty list, and the list returned for a valid slot is
        // read-only.
        return slot >= 0 && slot < mods.size()
                ? Collections.unmodifiableList(mods.get(slot)) : List.of();
    }

    public static void set(int slot, List<InputConstants.Key> keys) {
        ensure();
        // Out-of-range slots are ignored without saving.
        if (slot < 0 || slot >= mods.size()) return;
        mods.get(slot).clear();
        // Unknown keys are skipped and at most MAX keys are kept; for example, [unknown, shift,
        // ctrl, alt] is stored as [shift, ctrl].
        for (var k : keys)
            if (mods.get(slot).size() < MAX && k != InputConstants.f_84822_)
                mods.get(slot).add(k);
        // Every change rewrites the whole file.
        save();
    }

    private static void save() {
        var json = new JsonObject();
        for (int i = 0; i < mods.size(); i++) {
            var arr = new JsonArray();
            for (var k : mods.get(i)) arr.add(k.m_84874_());
            // Every slot is written, including empty ones, stored by key name under one-based
            // slot_N keys.
            json.add("slot_" + (i + 1), arr);
        }
        try (Writer writer = new OutputStreamWriter(
                Files.newOutputStream(PATH), StandardCharsets.UTF_8)) {
            new GsonBuilder().setPrettyPrinting().create()
                    .toJson(json, writer);
        } catch (Exception e) {
            // A failed write is only logged, and the in-memory modifiers stay as set.
            JujutsuSlop.LOGGER.warn("Could not save key modifiers: {}", e.getMessage());
        }
    }

    /** Binds the slot's base key and stores its modifiers (none when unbound). */
    public static void bind(int slot, InputConstants.Key key,
                            List<InputConstants.Key> modifiers) {
        // slot must be 0..19, because the array is indexed directly without a range check.
        var map = KeyBindings.ABILITY_SLOTS[slot];
        // The KeyMapping gets no Forge modifier; modifier keys are tracked only in this class.
        map.setKeyModifierAndCode(KeyModifier.NONE, key);
        // Rebuilds the key lookup so the new code takes effect, then saves the game options so the
        // base key persists.
        KeyMapping.m_90854_();
        Minecraft.m_91087_().f_91066_.m_92169_();
        set(slot, key == InputConstants.f_84822_ ? List.of() : modifiers);
    }

    public static String label(int slot) {
        var key = KeyBindings.ABILITY_SLOTS[slot].getKey();
        // When the slot is bound, the result lists each modifier followed by " + " and ends with
        // the base key, all in upper case; for example, one modifier on a G key gives the modifier
        // name, " + ", then G.
        if (key == InputConstants.f_84822_) return "NOT BOUND";
        var sb = new StringBuilder();
        for (var k : get(slot)) sb.append(name(k)).append(" + ");
        return sb.append(name(key)).toString();
    }

    public static String name(InputConstants.Key k) {
        return k.m_84875_().getString().toUpperCase(Locale.ROOT);
    }

    public static boolean physicallyDown(long window, InputConstants.Key k) {
        if (k == InputConstants.f_84822_) return false;
        // Reads the raw GLFW state rather than KeyMapping state, so it works for keys this class
        // tracks itself; mouse buttons count as down when GLFW reports 1, the pressed state.
        return k.m_84868_() == InputConstants.Type.MOUSE
                ? GLFW.glfwGetMouseButton(window, k.m_84873_()) == 1
                : InputConstants.m_84830_(window, k.m_84873_());
    }

    /** Which slots' modifier chords are physically held, most-specific wins. */
    public static boolean[] held(Minecraft mc) {
        var pressed = new boolean[20];
        // Every slot reads as not held while a screen is open, when there is no player, or when
        // the window is not active.
        if (mc.f_91080_ != null || mc.f_91074_ == null || !mc.m_91302_()) return pressed;
        long window = mc.m_91268_().m_85439_();
        for (int i = 0; i < pressed.length; i++) {
            var key = KeyBindings.ABILITY_SLOTS[i].getKey();
            // A slot counts only if its base key and all of its modifiers are down; a slot with no
            // modifiers needs just the base key.
            if (!physicallyDown(window, key)) continue;
            boolean all = true;
            for (var m : get(i)) if (!physicallyDown(window, m)) { all = false; break; }
            pressed[i] = all;
        }
        // when held slots share a base key, the one with more modifiers wins
        for (int i = 0; i < pressed.length; i++) {
            if (!pressed[i]) continue;
            for (int j = 0; j < pressed.length; j++) if (j != i)
                if (pressed[j] && KeyBindings.ABILITY_SLOTS[j].getKey()
                        .equals(KeyBindings.ABILITY_SLOTS[i].getKey())
                        && get(j).size() > get(i).size()) {
                    pressed[i] = false;
                    break;
                }
        }
        return pressed;
    }

    private KeyModifiers() {}
}
