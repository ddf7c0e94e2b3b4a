/*
 * Keeps one shared, static layout for a radial ability wheel: a slice count and a list of pages,
 * each holding one slot per slice that pairs an ability with a palette color index. Callers read
 * and edit pages through the accessors, and setSliceCount reshapes every page's slot list in place
 * so that all pages always match the current count. saveToNbt turns the whole layout into a
 * compound tag, and loadFromNbt rebuilds it from one and marks the state as synced. setWorldKey
 * puts everything back to the single-page, eight-slice default and clears that flag.
 */
package com.obsadex.jujutsuslop;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public class WheelConfig {

    // Color palette
    public static final int[] SLICE_COLORS = {
        0x00000000, 0xFF8B3FC8, 0xFF00C8C8, 0xFFCC2222,
        0xFFCCA820, 0xFF22CC55, 0xFF2244CC, 0xFFCC5500
    };
    /**
     * Names line up index for index with SLICE_COLORS, so both arrays must keep the same length
     * and order.
     */
    public static final String[] SLICE_COLOR_NAMES = {
        "None", "Purple", "Cyan", "Red", "Gold", "Green", "Blue", "Orange"
    };
    public static final int DEFAULT_ACCENT = 0xFF787890;

    /**
     * Index 0 ("None") and any out-of-range index give DEFAULT_ACCENT, never the transparent
     * entry; for example 3 gives 0xFFCC2222, while 0 or 8 gives 0xFF787890.
     */
    public static int resolvedColor(int colorIndex) {
        if (colorIndex <= 0 || colorIndex >= SLICE_COLORS.length) return DEFAULT_ACCENT;
        return SLICE_COLORS[colorIndex];
    }

    /**
     * A slot counts as empty by its ability alone, so an unbound slot with a color is still empty
     * and keeps only its color when saved.
     */
    public record Slot(KeybindConfig.Ability ability, int colorIndex) {
        public static final Slot EMPTY = new Slot(KeybindConfig.Ability.UNBOUND, 0);
        public boolean isEmpty() { return ability.isUnbound(); }
    }

    // ── Page ──────────────────────────────────────────────────────────────────

    public static final class Page {
        private String name;
        private final List<Slot> slots;

        public Page(String name, int sliceCount) {
            this.name  = name;
            // The list must stay resizable, because setSliceCount grows and trims it through
            // slots().
            this.slots = new ArrayList<>(Collections.nCopies(sliceCount, Slot.EMPTY));
        }

        /**
         * The incoming list is copied into a new ArrayList, so later changes to the caller's list
         * do not reach the page.
         */
        public Page(String name, List<Slot> slots) {
            this.name  = name;
            this.slots = new ArrayList<>(slots);
        }

        public String name() { return name; }
        public void setName(String n) { this.name = n; }
        public List<Slot> slots() { return slots; }
        /**
         * Out-of-range reads return Slot.EMPTY instead of throwing, and out-of-range writes are
         * ignored; a null slot is stored as EMPTY.
         */
        public Slot getSlot(int i) { return i >= 0 && i < slots.size() ? slots.get(i) : Slot.EMPTY; }
        public void setSlot(int i, Slot s) { if (i >= 0 && i < slots.size()) slots.set(i, s == null ? Slot.EMPTY : s); }
    }

    // ── State ─────────────────────────────────────────────────────────────────

    private static boolean synced = false;
    /**
     * Is false until loadFromNbt runs and turns false again after setWorldKey.
     */
    public static boolean isSynced() { return synced; }

    private static int sliceCount = 8;
    private static final List<Page> pages = new ArrayList<>();

    static { pages.add(new Page("Page 1", 8)); }

    public static int getSliceCount() { return sliceCount; }
    /**
     * The list itself is read-only, but the Page objects in it are the live ones and can be
     * edited.
     */
    public static List<Page> getPages() { return Collections.unmodifiableList(pages); }
    public static int getPageCount() { return pages.size(); }

    public static Page getPage(int index) {
        // An out-of-range index gets a new blank page that is not in the list, so edits made to it
        // are lost.
        if (index < 0 || index >= pages.size()) return new Page("", sliceCount);
        return pages.get(index);
    }

    public static void setSliceCount(int count) {
        // Only 6, 8, 10 or 12 are accepted; any other value is ignored. Going from 8 to 6 drops
        // slots 6 and 7 on every page, and going from 8 to 10 appends two EMPTY slots.
        if (count != 6 && count != 8 && count != 10 && count != 12) return;
        sliceCount = count;
        for (Page page : pages) {
            List<Slot> s = page.slots();
            while (s.size() < count) s.add(Slot.EMPTY);
            if (s.size() > count) s.subList(count, s.size()).clear();
        }
    }

    public static void addPage() {
        // The name comes from the current page count, so after removing a page from a list of
        // three, the next page added is named "Page 3" again.
        pages.add(new Page("Page " + (pages.size() + 1), sliceCount));
    }

    public static void removePage(int index) {
        // At least one page is always kept.
        if (pages.size() <= 1) return;
        if (index < 0 || index >= pages.size()) return;
        pages.remove(index);
    }

    /**
     * The key argument is not read; the call only resets the state to its defaults.
     */
    public static void setWorldKey(String key) {
        synced     = false;
        sliceCount = 8;
        pages.clear();
        pages.add(new Page("Page 1", sliceCount));
    }

    // ── NBT ───────────────────────────────────────────────────────────────────

    public static CompoundTag saveToNbt() {
        CompoundTag root = new CompoundTag();
        root.m_128405_("slice_count", sliceCount);
        ListTag pagesList = new ListTag();
        for (Page page : pages) {
            CompoundTag pageTag = new CompoundTag();
            pageTag.m_128359_("name", page.name());
            ListTag slotsList = new ListTag();
            for (Slot slot : page.slots()) {
                CompoundTag slotTag = new CompoundTag();
                slotTag.m_128405_("color", slot.colorIndex());
                // Empty slots store only their color, which loadFromNbt reads back as an unbound
                // ability.
                if (!slot.isEmpty()) {
                    slotTag.m_128405_("ct", slot.ability().ct());
                    slotTag.m_128405_("select", slot.ability().selectValue());
                    slotTag.m_128359_("name", slot.ability().displayName());
                    slotTag.m_128359_("ref", slot.ability().spiritRef());
                }
                slotsList.add(slotTag);
            }
            pageTag.m_128365_("slots", slotsList);
            pagesList.add(pageTag);
        }
        root.m_128365_("pages", pagesList);
        return root;
    }

    public static void loadFromNbt(CompoundTag root) {
        // The flag is set before any parsing, so even a null root counts as synced and leaves the
        // default single page.
        synced = true;
        sliceCount = 8;
        pages.clear();
        if (root != null) {
            int sc = root.m_128425_("slice_count", 3) ? root.m_128451_("slice_count") : 8;
            // A stored value outside 6, 8, 10 or 12 falls back to 8, the same as when the tag is
            // missing.
            sliceCount = (sc == 6 || sc == 8 || sc == 10 || sc == 12) ? sc : 8;

            if (root.m_128425_("pages", 9)) {
                ListTag pagesList = root.m_128437_("pages", 10);
                for (int p = 0; p < pagesList.size(); p++) {
                    CompoundTag pageTag = pagesList.m_128728_(p);
                    String pageName = pageTag.m_128425_("name", 8) ? pageTag.m_128461_("name") : "Page";
                    List<Slot> slots = new ArrayList<>();
                    ListTag slotsList = pageTag.m_128437_("slots", 10);
                    for (int s = 0; s < slotsList.size(); s++) {
                        CompoundTag slotTag = slotsList.m_128728_(s);
                        int color = slotTag.m_128425_("color", 3) ? slotTag.m_128451_("color") : 0;
                        // Out-of-range colors are clamped: 12 becomes 7 and -3 becomes 0.
                        color = Math.max(0, Math.min(color, SLICE_COLORS.length - 1));
                        // A slot gets an ability only when both ct and select are present;
                        // otherwise it stays unbound but keeps its color.
                        if (slotTag.m_128425_("ct", 3) && slotTag.m_128425_("select", 3)) {
                            int ct = slotTag.m_128451_("ct");
                            int select = slotTag.m_128451_("select");
                            String name = slotTag.m_128461_("name");
                            String ref = slotTag.m_128461_("ref");
                            slots.add(new Slot(new KeybindConfig.Ability(ct, select, name, ref), color));
                        } else {
                            slots.add(new Slot(KeybindConfig.Ability.UNBOUND, color));
                        }
                    }
                    while (slots.size() < sliceCount) slots.add(Slot.EMPTY);
                    if (slots.size() > sliceCount) slots.subList(sliceCount, slots.size()).clear();
                    pages.add(new Page(pageName, slots));
                }
            }
        }
        // Guarantees at least one page after loading an empty or missing list.
        if (pages.isEmpty()) pages.add(new Page("Page 1", sliceCount));
    }
}
