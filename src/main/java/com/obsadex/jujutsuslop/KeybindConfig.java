package com.obsadex.jujutsuslop;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Ability bindings for the ability wheel.
 *
 * Each slot maps to a (ct, select) ability value. There are 20 slots,
 * all of which start unbound. Persisted to config/jujutsuslop_keybinds.json.
 */
public class KeybindConfig {

    private static final Path CONFIG_PATH =
            FMLPaths.CONFIGDIR.get().resolve("jujutsuslop_keybinds.json");
    public static final int SLOT_COUNT = 20;

    /**
     * (ct, select) mapping for a single bound slot.
     *   ct          — cursed technique index
     *   selectValue — ability index within the technique
     *   displayName — display name for HUD rendering
     *   spiritRef   — spirit reference, empty when not used
     */
    public record Ability(int ct, int selectValue, String displayName, String spiritRef) {

        public static final Ability UNBOUND = new Ability(-1, -1, "— Unbound —", "");

        /** Convenience: no spirit reference */
        public Ability(int ct, int selectValue, String displayName) {
            this(ct, selectValue, displayName, "");
        }

        /**
         * Only selectValue is checked, so a ct of -1 with a valid select still counts as bound.
         */
        public boolean isUnbound()   { return selectValue == -1; }

        // Alias for displayName
        public String name() { return displayName; }
    }

    private static final Ability[] slots = new Ability[SLOT_COUNT];

    static {
        Arrays.fill(slots, Ability.UNBOUND);
    }

    /**
     * Replaces all slots from the "jujutsuslop_keybinds" list in the player's data,
     * in order — slot 0 = first entry, slot 1 = second, etc. Entries with a
     * negative ct or select become unbound.
     */
    public static void loadFromNbt(CompoundTag playerData) {
        // Clears every slot first so a player without the list, or with a shorter list, never
        // keeps bindings from an earlier load.
        Arrays.fill(slots, Ability.UNBOUND);
        // 9 = list tag, 10 = compound tag
        if (!playerData.m_128425_("jujutsuslop_keybinds", 9)) { return; }
        ListTag list = playerData.m_128437_("jujutsuslop_keybinds", 10);
        // Reads at most SLOT_COUNT entries; extra entries in the list are ignored and missing ones
        // stay unbound from the reset above.
        for (int i = 0; i < Math.min(list.size(), SLOT_COUNT); i++) {
            CompoundTag tag = list.m_128728_(i);
            int ct = tag.m_128451_("ct");
            int sel = tag.m_128451_("select");
            String name = tag.m_128461_("name");
            String ref = tag.m_128461_("ref");
            // A missing "ct" or "select" key reads as 0, so an entry without those keys binds to
            // ability (0, 0) rather than becoming unbound.
            slots[i] = (ct >= 0 && sel >= 0) ? new Ability(ct, sel, name, ref) : Ability.UNBOUND;
        }
    }

    /** Returns a snapshot of all slots for wheel/keybind rendering. */
    public static Ability[] getSlots() {
        // Returns a copy, so callers cannot reassign slots through it; the Ability records are
        // shared.
        return java.util.Arrays.copyOf(slots, SLOT_COUNT);
    }

    /** Writes the bound slots to the JSON config file. */
    public static void save() {
        JsonObject obj = new JsonObject();
        for (int i = 0; i < SLOT_COUNT; i++) {
            JsonObject s = new JsonObject();
            // Unbound slots are still written, as an empty object, so the file always has keys
            // slot_1 to slot_20; the spirit reference is never written.
            if (!slots[i].isUnbound()) {
                s.addProperty("ct",     slots[i].ct());
                s.addProperty("select", slots[i].selectValue());
                s.addProperty("name",   slots[i].displayName());
            }
            // Keys are 1-based while the array is 0-based: slots[0] is written as "slot_1".
            obj.add("slot_" + (i + 1), s);
        }
        try (Writer w = new OutputStreamWriter(
                Files.newOutputStream(CONFIG_PATH), StandardCharsets.UTF_8)) {
            new GsonBuilder().setPrettyPrinting().create().toJson(obj, w);
        } catch (Exception e) {
            // A failed write only logs a warning; the in-memory slots are kept and the error is
            // not rethrown.
            JujutsuSlop.LOGGER.warn("Could not save keybind config: {}", e.getMessage());
        }
    }

    public static Ability getSlot(int index) {
        // Out-of-range indexes read as UNBOUND instead of throwing.
        if (index < 0 || index >= SLOT_COUNT) return Ability.UNBOUND;
        return slots[index];
    }

    public static void setSlot(int index, Ability ability) {
        if (index < 0 || index >= SLOT_COUNT) return;
        // Out-of-range writes are ignored, and null is stored as UNBOUND, so the array never holds
        // null.
        slots[index] = (ability == null) ? Ability.UNBOUND : ability;
    }

    // ── Ability browsing ──────────────────────────────────────────────────────

    /** Delegates to ClientAbilityCache. */
    public static List<ScannedAbility> getAbilitiesForCT(int ct) {
        return ClientAbilityCache.getForCT(ct);
    }

}
