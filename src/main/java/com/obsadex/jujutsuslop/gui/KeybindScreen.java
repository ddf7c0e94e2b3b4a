/*
 * Draws a fixed 720 by 440 canvas, scaled onto the real window through CelestialViewport, where
 * the player binds 20 ability slots to techniques and sets the key combination for each slot. The
 * technique list comes from ClientAbilityLists for a technique number read by reflection from
 * another mod's player capability, and it is re-clamped whenever ClientAbilityCache reports a new
 * version. Edits are staged in workingSlots and only reach KeybindConfig and the server through
 * save(), which runs on the save button and on close. Each frame the draw methods rebuild the list
 * of clickable Hot zones, and the mouse handlers act on the zones from the most recent frame. A
 * capture mode sends key and mouse input into heldKeys until a release or mouse button commits a
 * combination through KeyModifiers.bind.
 */
package com.obsadex.jujutsuslop.gui;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.math.Axis;
import com.obsadex.jujutsuslop.ClientAbilityCache;
import com.obsadex.jujutsuslop.ClientAbilityLists;
import com.obsadex.jujutsuslop.KeyBindings;
import com.obsadex.jujutsuslop.KeyModifiers;
import com.obsadex.jujutsuslop.KeybindConfig;
import com.obsadex.jujutsuslop.ScannedAbility;
import com.obsadex.jujutsuslop.client.binding.BindingFx;
import com.obsadex.jujutsuslop.client.blackflash.BlackFlashFx;
import com.obsadex.jujutsuslop.client.defense.DefenseFx;
import com.obsadex.jujutsuslop.network.ModNetwork;
import com.obsadex.jujutsuslop.network.PacketRequestAbilityScan;
import com.obsadex.jujutsuslop.network.PacketSaveKeybinds;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.capabilities.Capability;

public class KeybindScreen extends Screen {

    /**
     * CW and CH are the canvas size; all layout numbers below, mouse positions included, are in
     * these canvas units after viewport mapping.
     */
    private static final int CW = 720, CH = 440;
    private static final int ACCENT = 0xFFF3D59E;
    private static final int RED = 0xFFB8232E;
    private static final int LX = 454, LY0 = 104, LY1 = 382, LW = 246, ROW = 22;
    /**
     * Maps between real screen pixels and canvas units; x(), y() and delta() turn screen values
     * into canvas values, and sx()/sy() below invert that mapping.
     */
    private final CelestialViewport viewport = new CelestialViewport();
    /**
     * Screen to reopen on close; the no-argument constructor leaves it null.
     */
    private Screen returnScreen;
    /**
     * Real window size, kept because the layout method overwrites the width and height fields with
     * CW and CH; BindingFx.chamber still needs the real size.
     */
    private int sw, sh;
    /**
     * Index 0..19 of the selected key, or -1 when none is selected; clicking the selected key
     * again sets it back to -1.
     */
    private int selectedSlot = -1;
    /**
     * Integer.MIN_VALUE means no technique could be read, and rowCount() then reports an empty
     * list.
     */
    private int currentCT = Integer.MIN_VALUE;
    /**
     * Last ClientAbilityCache version seen; a change means new scan data and triggers a scroll
     * re-clamp.
     */
    private int lastCacheVersion = -1;
    private double scroll, scrollTarget; // eased list position
    /**
     * Set when the object is built, so all entrance animations count from construction, not from
     * layout.
     */
    private long openedAt = System.nanoTime();
    /**
     * Stamps of -1 make since() return 99, so the save stamp and the chamber pulse stay hidden
     * until first set.
     */
    private long savedAt = -1;
    private long pulseAt = -1;
    /**
     * Per-slot press time driving the 0.25 s press bounce; the default 0 also reads as "never" in
     * since().
     */
    private final long[] pressedAt = new long[20];
    /**
     * Local copy of the 20 bindings; changes stay here until save() writes them to KeybindConfig.
     */
    private final KeybindConfig.Ability[] workingSlots = new KeybindConfig.Ability[20];
    /**
     * Element 6 is the particle's elapsed time (negative means still waiting to launch), 7 its
     * lifetime in seconds, and 8 the ARGB colour stored as a double.
     */
    private final List<double[]> flows = new ArrayList<>(); // from x,y; control x,y; end x,y; t; duration; colour
    /**
     * Message shown for 2 s after hintAt is set; hintAt of -1 keeps it hidden.
     */
    private String hint = "";
    private long hintAt = -1;
    // drag state (in canvas coords)
    private int pressRow = -1;
    /**
     * Becomes true only after the pointer moves more than 4 canvas units from the press point,
     * which separates a drag from a click.
     */
    private boolean dragging;
    /**
     * Canvas position of the press that started pressRow.
     */
    private double pressX, pressY;
    // key capture
    private boolean capturing;
    /**
     * Keys pressed during capture in press order, most recent last, with no duplicates.
     */
    private final List<InputConstants.Key> heldKeys = new ArrayList<>();
    private long captureAt;
    /**
     * Clickable rectangle in canvas units. A null title makes a click run the action without the
     * generic click sound, and a null tip suppresses its tooltip.
     */
    private record Hot(double x, double y, double w, double h, String title, String tip, Runnable action) {
        /**
         * Half-open test: the left and top edges count as inside, the right and bottom edges do
         * not.
         */
        boolean in(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    /**
     * Cleared and refilled every frame by the draw methods, so clicks use the zones drawn in the
     * previous frame.
     */
    private final List<Hot> hots = new ArrayList<>();

    public KeybindScreen(Screen parent) { this(); this.returnScreen = parent; }

    public KeybindScreen() {
        super(Component.m_237115_("screen.jujutsuslop.keybind_menu"));
    }

    /**
     * Records the real window size, lays out the viewport from it, then switches the width and
     * height fields to canvas size before calling super, so the parent works in canvas units. It
     * then reads the technique, asks the server for a fresh ability scan and copies the 20 stored
     * bindings into workingSlots.
     */
    @Override
    protected void m_7856_() {
        sw = f_96543_;
        sh = f_96544_;
        viewport.layout(f_96543_, f_96544_, CW, CH);
        f_96543_ = CW;
        f_96544_ = CH;
        super.m_7856_();
        currentCT = readCurrentCT();
        lastCacheVersion = ClientAbilityCache.getVersion();
        ModNetwork.CHANNEL.sendToServer(new PacketRequestAbilityScan());
        for (int i = 0; i < 20; i++) workingSlots[i] = KeybindConfig.getSlot(i);
    }

    /**
     * Reaches another mod's player-variables capability by reflection, since only its class and
     * field names are known here. Any missing class or field, a failed cast or a missing player
     * yields Integer.MIN_VALUE.
     */
    private int readCurrentCT() {
        Player player = Minecraft.m_91087_().f_91074_;
        if (player == null) return Integer.MIN_VALUE;
        try {
            Class<?> varsClass = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables");
            Field capField = varsClass.getDeclaredField("PLAYER_VARIABLES_CAPABILITY");
            capField.setAccessible(true);
            Capability<Object> cap = (Capability<Object>) capField.get(null);
            Object vars = player.getCapability(cap, null).orElse(null);
            if (vars == null) return Integer.MIN_VALUE;
            // SecondTechnique decides which of the two technique fields holds the active number.
            Field secondField = vars.getClass().getDeclaredField("SecondTechnique");
            secondField.setAccessible(true);
            boolean second = (boolean) secondField.get(vars);
            Field ctField = vars.getClass().getDeclaredField(second ? "PlayerCurseTechnique2" : "PlayerCurseTechnique");
            ctField.setAccessible(true);
            // The field holds a boxed Double, which is unboxed and then truncated to int.
            return (int) (double) (Double) ctField.get(vars);
        } catch (Exception e) {
            return Integer.MIN_VALUE;
        }
    }

    /**
     * Called repeatedly during drawing and input, so the list can change between a press and its
     * release when new scan data arrives.
     */
    private List<ScannedAbility> abilities() {
        return ClientAbilityLists.getForCt(currentCT);
    }

    /**
     * Adds one row for the UNBOUND entry at index 0; for example, 12 scanned abilities give 13
     * rows.
     */
    private int rowCount() {
        return currentCT == Integer.MIN_VALUE || abilities().isEmpty() ? 0 : abilities().size() + 1;
    }

    /** Row 0 = UNBOUND; rows 1..n map to scanned abilities. */
    private KeybindConfig.Ability rowAbility(int i) {
        // Scanned ability i-1 is converted to the slot ability type that workingSlots stores.
        return i == 0 ? KeybindConfig.Ability.UNBOUND : abilities().get(i - 1).toSlotAbility();
    }

    /**
     * Two unbound abilities match regardless of selectValue; bound ones match only on equal
     * selectValue, and an unbound one never matches a bound one.
     */
    private static boolean same(KeybindConfig.Ability a, KeybindConfig.Ability b) {
        return a.isUnbound() && b.isUnbound() || !a.isUnbound() && !b.isUnbound() && a.selectValue() == b.selectValue();
    }

    /**
     * The visible window is 278 units tall (rows from 104 to 382), and rows are 22 units apart.
     * With 20 rows the maximum is 440 - 278 = 162; when all rows fit, for example 10 rows (220),
     * the maximum is 0.
     */
    private double clamp(double s) {
        return Math.max(0, Math.min(Math.max(0, rowCount() * 22 - 278), s));
    }

    private String keyName(int i) {
        return KeyModifiers.label(i);
    }

    /**
     * A negative slot is ignored. The method stores the binding, restarts the chamber pulse and
     * the key bounce, and launches 24 particles from the given canvas point to the binding tile 26
     * units below the key centre.
     */
    private void assign(int slot, KeybindConfig.Ability ab, double fromX, double fromY) {
        if (slot < 0) return;
        workingSlots[slot] = ab;
        pulseAt = System.nanoTime();
        pressedAt[slot] = System.nanoTime();
        double[] c = keyCentre(slot);
        // Each particle curves through a random control point 30 to 80 units above the higher end.
        // Start times are staggered by 0.014 s, so particle 10 waits at -0.14 and first shows on
        // the 9th frame; lifetimes are 0.5 to 0.7 s.
        for (int k = 0; k < 24; k++) flows.add(new double[]{fromX, fromY,
                (fromX + c[0]) / 2 + (Math.random() - 0.5) * 90, Math.min(fromY, c[1]) - 30 - Math.random() * 50,
                c[0], c[1] + 26, -k * 0.014, 0.5 + Math.random() * 0.2, ACCENT
        });
        this.f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_144243_, 1.2f, 0.6f));
    }

    /**
     * Pushes all 20 working slots into KeybindConfig first, then sends KeybindConfig's slots to
     * the server, so both sides receive the same data.
     */
    private void save() {
        for (int i = 0; i < 20; i++) KeybindConfig.setSlot(i, workingSlots[i]);
        ModNetwork.CHANNEL.sendToServer(new PacketSaveKeybinds(KeybindConfig.getSlots()));
    }

    // --- lifecycle
// --------------------------------------------
    @Override
    public void m_86600_() {
        super.m_86600_();
        // A version change means the ability list may have shrunk, so the scroll target is clamped
        // again to stay within the new row count.
        int v = ClientAbilityCache.getVersion();
        if (v != lastCacheVersion) {
            lastCacheVersion = v;
            scrollTarget = clamp(scrollTarget);
        }
    }

    @Override
    public void m_7379_() {
        // While capturing, this call only leaves capture mode and keeps the screen open, with
        // nothing saved or bound.
        if (capturing) {
            capturing = false;
            return;
        }
        // Closing always saves, which is why the DONE button's tip says the bindings are saved.
        save();
        Minecraft.m_91087_().m_91152_(returnScreen);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_280273_(GuiGraphics g) {
    }

    // --- render
// ----------------------------------------------------
    private double since(long at) {
        // Seconds since a System.nanoTime stamp. A stamp of 0 or below returns 99, far beyond
        // every fade window used here, so unset effects stay off.
        return at <= 0 ? 99 : (System.nanoTime() - at) / 1e9;
    }

    // key layout: 5x4 staggered grid left of the list
    private double[] keyCentre(int i) {
        // Slot i sits in row i/5, column i%5, on a 5 by 4 grid centred on x=226.
        int row = i / 5, col = i % 5;
        // Lower rows are drawn larger: scale 0.86 for row 0 and 1.01 for row 3, and columns spread
        // by 84 times that scale.
        double sc = 0.86 + row * 0.05;
        // Example: slot 7 is row 1, column 2, giving scale 0.91 and centre (226, 170). The scale
        // is returned as the third element.
        double kx = 226 + (col - 2) * 84 * sc, ky = 94 + row * 76;
        return new double[]{kx, ky, sc};
    }

    private boolean overKey(int i, double mx, double my) {
        double[] c = keyCentre(i);
        // The area covers 37 times the scale on each side, and from 16 above the centre to 46
        // below it, so the hanging tile counts too; this matches the Hot zone registered in key().
        return Math.abs(mx - c[0]) < 37 * c[2] && my > c[1] - 16 && my < c[1] + 46;
    }

    @Override
    public void m_88315_(GuiGraphics g, int rawX, int rawY, float pt) {
        // t is seconds since the screen was built and drives every animation; ready eases in over
        // 0.9 s.
        double t = since(openedAt);
        double ready = DefenseFx.ease(t / 0.9);
        double mx = viewport.x(rawX), my = viewport.y(rawY);
        // s is screen pixels per canvas unit, and (ox, oy) is where the canvas origin lands on
        // screen, so the camera anchor below sits at canvas point (226, 330), under the key grid.
        double s = 1.0 / viewport.delta(1.0);
        double ox = -viewport.x(0.0) * s, oy = -viewport.y(0.0) * s;
        // The first camera value moves with the cursor, from -0.04 at the canvas left edge to
        // +0.04 at the right.
        BlackFlashFx.Camera cam = new BlackFlashFx.Camera((mx - CW / 2.0) / CW * 0.08, 0.5, 17.0, 520 * s, ox + 226 * s, oy + 330 * s);
        // Drawn before viewport.begin, in real screen size, and pulses for 0.9 s after each
        // pulseAt stamp.
        BindingFx.chamber(g, sw, sh, t, cam, ACCENT, 20, Math.max(0, 1 - since(pulseAt) / 0.9), ready);
        viewport.begin(g);
        // Hot zones are rebuilt in draw order, so later elements such as the buttons take clicks
        // over earlier ones in hotAt().
        hots.clear();
        header(g, t);
        int hoverKey = -1;
        // If key areas overlap, the highest-numbered key under the pointer wins the hover.
        for (int i = 0; i < 20; i++) if (overKey(i, mx, my)) hoverKey = i;
        for (int i = 0; i < 20; i++) key(g, i, i == hoverKey, t);
        scrollList(g, mx, my, t);
        tether(g, t);
        buttons(g, mx, my, t);
        flowsDraw(g);
        // The pressRow bound check guards against the list shrinking after the press.
        if (dragging && pressRow >= 0 && pressRow < rowCount()) ghost(g, rowAbility(pressRow), mx, my, hoverKey, t);
        hintDraw(g);
        stamp(g);
        // The capture overlay draws on top of everything and skips tooltips, but viewport.end must
        // still run before returning.
        if (capturing) {
            capture(g, t);
            viewport.end(g);
            return;
        }
        // Zones with a tip take priority; key zones have a null tip, so hovering a key falls
        // through to the key tooltip.
        Hot h = hotAt(mx, my);
        if (h != null && !dragging && h.tip() != null) {
            JslopTooltip.render(g, (int) mx, (int) my, CW, CH, ACCENT, h.title(), h.tip());
        } else if (hoverKey >= 0 && !dragging) {
            JslopTooltip.render(g, (int) mx, (int) my, CW, CH, ACCENT,
                "Ability Key " + (hoverKey + 1) + "  [" + keyName(hoverKey) + "]",
                "Bound to " + (workingSlots[hoverKey].isUnbound() ? "nothing" : workingSlots[hoverKey].displayName())
                    + ". Select it, then choose a technique or drag one onto it."
                    + " Use Set Key to change its key and modifiers.");
        }
        viewport.end(g);
    }

    private Hot hotAt(double mx, double my) {
        // Scans from the end so the zone drawn last, which is on top, wins.
        for (int i = hots.size() - 1; i >= 0; i--) if (hots.get(i).in(mx, my)) return hots.get(i);
        return null;
    }

    private void hot(double x, double y, double w, double h, String title, String tip, Runnable action) {
        hots.add(new Hot(x, y, w, h, title, tip, action));
    }

    /** Tracked-out text drawn per character. */
    private void spaced(GuiGraphics g, String s, double x, double y, int color, double spacing, double sc) {
        // Characters are drawn one at a time so spacing can be added after each glyph, all under
        // one translate and scale that is popped at the end.
        g.m_280168_().m_85836_();
        g.m_280168_().m_85837_(x, y, 0);
        g.m_280168_().m_85841_((float) sc, (float) sc, 1);
        double cx = 0;
        for (int i = 0; i < s.length(); i++) {
            String ch = s.substring(i, i + 1);
            // Characters whose alpha byte is 6 or less are not drawn, but still advance the pen so
            // faded text keeps its width.
            if (color >>> 24 > 6) g.m_280056_(this.f_96547_, ch, (int) Math.round(cx), 0, color, false);
            cx += this.f_96547_.m_92895_(ch) + spacing;
        }
        g.m_280168_().m_85849_();
    }

    /**
     * Sums the same per-character advance as spaced(), including the spacing after the last
     * character, and scales the total; used to centre spaced text.
     */
    private int spacedW(String s, double spacing, double sc) {
        double w = 0;
        for (int i = 0; i < s.length(); i++) w += this.f_96547_.m_92895_(s.substring(i, i + 1)) + spacing;
        return (int) (w * sc);
    }

    /**
     * Strokes a slanted box whose top edge runs from x+sk to x+w and whose bottom edge runs from x
     * to x+w-sk.
     */
    private static void outline(GuiGraphics g, double x, double y, double w, double h, double sk, int color) {
        TechniqueSigilArt.stroke(g, x + sk, y, x + w, y, 1, color);
        TechniqueSigilArt.stroke(g, x + w, y, x + w - sk, y + h, 1, color);
        TechniqueSigilArt.stroke(g, x + w - sk, y + h, x, y + h, 1, color);
        TechniqueSigilArt.stroke(g, x, y + h, x + sk, y, 1, color);
    }

    /**
     * Fades in over 0.6 s. The hint line is trimmed to CW-140 = 580 units, and the rule under it
     * grows with the fade-in.
     */
    private void header(GuiGraphics g, double t) {
        double in = DefenseFx.ease(t / 0.6);
        g.m_280024_(0, 0, CW, 70, 0xB0000000, 0);
        spaced(g, "ABILITY KEYBINDS", 118, 14, DefenseFx.alpha(0xFFF1F5FA, in), 3, 2);
        String sub = Component.m_237115_("label.jujutsuslop.keybind_hint").getString().toUpperCase(Locale.ROOT);
        g.m_280056_(this.f_96547_, this.f_96547_.m_92834_(sub, CW - 140), 120, 36, DefenseFx.alpha(ACCENT, in), false);
        DefenseFx.beginGlow(g);
        // The bright 40-unit streak moves along the 680-unit rule once every 1/0.3 ≈ 3.3 s.
        double sweep = (t * 0.3) % 1.0;
        DefenseFx.line(20, 52, 20 + 680 * in, 52, 1, DefenseFx.alpha(ACCENT, 0.4));
        DefenseFx.line(20 + 680 * sweep - 40, 52, 20 + 680 * sweep, 52, 2, DefenseFx.alpha(0xFFFFFFFF, 0.45));
        DefenseFx.endGlow();
    }

    private void key(GuiGraphics g, int i, boolean hov, double t) {
        double[] c = keyCentre(i);
        double sc = c[2], w = 66 * sc, d = 24 * sc, depth = 8 * sc;
        // Each key starts 0.025 s after the previous one and takes 0.45 s to drop 30 units into
        // place.
        double in = DefenseFx.ease((t - 0.1 - i * 0.025) / 0.45);
        boolean sel = i == selectedSlot;
        // Positive press moves the key down. A selected key sits 4 lower and a hovered one 2
        // higher, and a fresh press adds up to 5 more, fading over 0.25 s.
        double press = sel ? 4 : (hov ? -2 : 0);
        double hit = Math.max(0, 1 - since(pressedAt[i]) / 0.25);
        press += hit * 5;
        double x = c[0] - w / 2, y = c[1] - d / 2 + press - (1 - in) * 30;
        // The side face shrinks by 0.6 of a downward press, so the key looks pushed in rather than
        // just moved.
        double sk = 8 * sc, h = depth - Math.max(0, press) * 0.6;
        KeybindConfig.Ability ab = workingSlots[i];
        boolean bound = !ab.isUnbound();
        // A slot counts as keyed when its key mapping differs from InputConstants.f_84822_, the
        // value that BACKSPACE capture binds.
        boolean keyed = KeyBindings.ABILITY_SLOTS[i].getKey() != InputConstants.f_84822_;
        int glowCol = sel ? ACCENT : (keyed ? 0xFF8FA6BC : 0xFF4A5566);
        // shadow, then front, side and top faces (parallelograms)
        TechniqueSigilArt.fill(g, DefenseFx.alpha(0xFF000000, 0.45 * in),
            x + 5, y + d + h + 3, x + w + 5, y + d + h + 3, x + w - sk + 3, y + d + h + 9, x - sk + 3, y + d + h + 9);
        TechniqueSigilArt.fill(g, DefenseFx.alpha(sel ? 0xFF2A2310 : 0xFF0C1118, in),
            x - sk, y + d, x + w - sk, y + d, x + w - sk, y + d + h, x - sk, y + d + h);
        TechniqueSigilArt.fill(g, DefenseFx.alpha(sel ? 0xFF1E190C : 0xFF080C12, in),
            x + w - sk, y + d, x + w, y, x + w, y + h, x + w - sk, y + d + h);
        TechniqueSigilArt.fill(g, DefenseFx.alpha(sel ? DefenseFx.mix(0xFF141720, ACCENT, 0.3)
            : (hov ? 0xFF1C2635 : 0xFF121925), in),
            x, y, x + w, y, x + w - sk, y + d, x - sk, y + d);
        DefenseFx.beginGlow(g);
        DefenseFx.line(x, y, x + w, y, sel ? 1.8 : 1.1, DefenseFx.alpha(glowCol, (sel ? 1.0 : 0.55) * in));
        DefenseFx.line(x - sk, y + d, x + w - sk, y + d, 1.0, DefenseFx.alpha(glowCol, (sel ? 0.8 : 0.3) * in));
        if (sel) {
            DefenseFx.gquad(x, y, x + w, y, x + w - sk, y + d, x - sk, y + d,
                DefenseFx.alpha(ACCENT, 0.25), DefenseFx.alpha(ACCENT, 0.25),
                DefenseFx.alpha(ACCENT, 0), DefenseFx.alpha(ACCENT, 0));
            DefenseFx.dot(c[0], c[1] + press, 56 * sc, DefenseFx.alpha(ACCENT, 0.12 + 0.06 * Math.sin(t * 3)));
        }
        if (hit > 0) DefenseFx.dot(c[0], c[1] + press, 70 * sc, DefenseFx.alpha(ACCENT, 0.5 * hit));
        DefenseFx.endGlow();
        // key label centred on the face
        String k = keyName(i);
        // The label scale is the smaller of 1.4 times the key scale and what fits in the face
        // minus 12. Example: scale 0.91 and label width 40 give min(1.274, 48.06/40 = 1.2) = 1.2.
        float ks = (float) Math.min(1.4 * sc, (w - 12) / Math.max(1, this.f_96547_.m_92895_(k)));
        g.m_280168_().m_85836_();
        g.m_280168_().m_85837_(c[0] - sk / 2, y + d / 2.0 + 1, 0);
        g.m_280168_().m_85841_(ks, ks, 1);
        g.m_280056_(this.f_96547_, k, -this.f_96547_.m_92895_(k) / 2, -4,
            DefenseFx.alpha(sel ? 0xFFFFFFFF : (keyed ? 0xFFDDE6F0 : 0xFF6A7584), in), false);
        g.m_280168_().m_85849_();
        // slot number
        g.m_280168_().m_85836_();
        g.m_280168_().m_85837_(x + 3, y + 2, 0);
        g.m_280168_().m_85841_(0.6f, 0.6f, 1);
        g.m_280056_(this.f_96547_, String.valueOf(i + 1), 0, 0, DefenseFx.alpha(0xFF6F849A, in), false);
        g.m_280168_().m_85849_();
        // binding tile hanging below
        double pw = 60 * sc, ph = 24, py = y + d + h + 6;
        g.m_280168_().m_85836_();
        g.m_280168_().m_85837_(c[0] - sk / 2, py, 0);
        // The tile sways by up to 0.03 radians, and each key has its own phase i.
        g.m_280168_().m_252781_(Axis.f_252403_.m_252961_((float) (Math.sin(t * 1.3 + i) * 0.03)));
        int paper = bound ? 0xFFE9DFC6 : 0xFF3A3E46;
        g.m_280509_((int) (-pw / 2), 0, (int) (pw / 2), (int) ph, DefenseFx.alpha(paper, 0.95 * in));
        g.m_280509_((int) (-pw / 2), 0, (int) (pw / 2), 2, DefenseFx.alpha(bound ? RED : 0xFF5A5E66, in));
        // binding name (wrapped, wee text)
        List<FormattedCharSequence> lines = this.f_96547_.m_92923_(
            Component.m_237113_(bound ? ab.displayName() : "UNBOUND"), (int) ((pw - 4) / 0.75));
        // The wrap width above was divided by 0.75 because lines are drawn at this 0.75 scale; at
        // most two lines are shown.
        g.m_280168_().m_85841_(0.75f, 0.75f, 1);
        for (int l = 0; l < Math.min(2, lines.size()); l++) {
            int lw = this.f_96547_.m_92724_(lines.get(l));
            g.m_280649_(this.f_96547_, lines.get(l), -lw / 2, 6 + l * 10,
                DefenseFx.alpha(bound ? 0xFF2A1A18 : 0xFF8A8E96, in), false);
        }
        g.m_280168_().m_85849_();
        int slot = i;
        // Registered with a null title, so the click handler runs it without the generic click
        // sound; the key plays its own sound. Clicking the selected key again deselects it.
        hot(c[0] - 37 * sc, c[1] - 16, 74 * sc, 62, null, null, () -> {
            selectedSlot = selectedSlot == slot ? -1 : slot;
            pressedAt[slot] = System.nanoTime();
            this.f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_12444_, 1.4f, 0.5f));
        });
    }

    private void scrollList(GuiGraphics g, double mx, double my, double t) {
        // Moves 30% of the remaining distance each frame, so the easing speed depends on frame
        // rate. Example: target 100 from 0 gives 30, then 51, then 65.7.
        scroll += (scrollTarget - scroll) * 0.3; // eased catch-up
        double in = DefenseFx.ease((t - 0.15) / 0.5);
        int x = 454, top = 78, w = 246;
        // frame
        g.m_280024_(x - 8, top - 6, x + w + 8, top + 312, DefenseFx.alpha(0xFFE9DFC6, 0.06 * in),
            DefenseFx.alpha(0xFFE9DFC6, 0.03 * in));
        g.m_280509_(x - 8, top - 6, x + w + 8, top + 312, DefenseFx.alpha(0xFF070B14, 0.82 * in));
        g.m_280509_(x - 12, top - 10, x + w + 12, top - 5, DefenseFx.alpha(0xFF3A2A18, in));
        g.m_280509_(x - 12, top + 311, x + w + 12, top + 316, DefenseFx.alpha(0xFF3A2A18, in));
        DefenseFx.beginGlow(g);
        DefenseFx.line(x - 12, top - 10, x + w + 12, top - 10, 1, DefenseFx.alpha(ACCENT, 0.6 * in));
        DefenseFx.endGlow();
        String head = selectedSlot >= 0
            ? "ASSIGN TO  [" + keyName(selectedSlot).toUpperCase(Locale.ROOT) + "]"
            : "SELECT A SEAL KEY";
        spaced(g, head, x, top + 2, DefenseFx.alpha(selectedSlot >= 0 ? ACCENT : 0xFF8FA6BC, in), 2, 1.1);
        int n = rowCount();
        // With no rows there are no row hit zones and no scrollbar; rowAt() also returns -1.
        if (n == 0) {
            g.m_280137_(this.f_96547_, "No technique data", x + w / 2, 239, 0xFF8FA6BC);
            return;
        }
        // rows (clipped to the window)
        KeybindConfig.Ability cur = selectedSlot >= 0 ? workingSlots[selectedSlot] : null;
        // Scissor coordinates are in real screen pixels, so the canvas bounds of the list window
        // are converted through sx()/sy(); the scissor is released right after the loop.
        g.m_280588_((int) sx(x - 8), (int) sy(104), (int) sx(x + w + 8), (int) sy(382));
        for (int i = 0; i < n; i++) {
            double y = 104 + i * 22 - scroll;
            // Rows entirely above 104 or below 382 are skipped, and partial rows are cut by the
            // scissor.
            if (y + 22 < 104 || y > 382) continue;
            KeybindConfig.Ability ab = rowAbility(i);
            // Row 0, UNBOUND, is always shown as available.
            boolean avail = i == 0 || abilities().get(i - 1).available();
            boolean on = cur != null && same(cur, ab);
            // Hover is tested only on the visible part of the row and is off during a drag, so the
            // dragged row does not light up.
            boolean hov = !dragging && mx >= x && mx < x + w && my >= Math.max(y, 104) && my < Math.min(y + 20, 382);
            boolean held = dragging && i == pressRow;
            double push = hov ? 5 : (on ? 3 : 0);
            int fill = on ? DefenseFx.alpha(ACCENT, 0.28) : (hov ? 0xE0282216 : 0xC80B121E);
            DefenseFx.slant(g, x + push, y, w - push, 20, 6, held ? DefenseFx.alpha(fill, 0.35) : fill);
            outline(g, x + push, y, w - push, 20, 6, on ? ACCENT : (hov ? 0xFFB09A70 : 0xFF2A3A4E));
            String name = i == 0 ? "UNBOUND" : ab.displayName();
            int col = !avail ? 0xFF7A6A5A : (i == 0 ? 0xFF8FA6BC : 0xFFE0EAF4);
            g.m_280056_(this.f_96547_, this.f_96547_.m_92834_(name, w - 50), (int) (x + push + 10), (int) y + 6,
                held ? DefenseFx.alpha(col, 0.5) : col, false);
            if (!avail)
                g.m_280056_(this.f_96547_, "LOCKED", x + w - 8 - this.f_96547_.m_92895_("LOCKED"), (int) y + 6, 0xFFB86A5A, false);
            if (on) {
                DefenseFx.beginGlow(g);
                DefenseFx.dot(x + push + 4, y + 11 - 1, 6, DefenseFx.alpha(ACCENT, 0.8));
                DefenseFx.endGlow();
            }
        }
        g.m_280618_();
        // scrollbar
        if (n * 22 > 278) {
            // Drawn only when rows overflow the 278-unit window. The thumb is proportional with a
            // minimum of 16. Example: 20 rows give 440 units, a thumb of 175.7, a maximum scroll
            // of 162, and at scroll 81 the thumb top is at 104 + 102.3 × 0.5 = 155.2.
            double frac = 278.0 / (n * 22), pos = scroll / Math.max(1, n * 22 - 278);
            double th = Math.max(16, 278 * frac), ty = 104 + (278 - th) * pos;
            g.m_280509_(x + w + 4, 104, x + w + 5, 382, 0x30FFFFFF);
            DefenseFx.beginGlow(g);
            DefenseFx.line(x + w + 4.5, ty, x + w + 4.5, ty + th, 2, DefenseFx.alpha(ACCENT, 0.8));
            DefenseFx.endGlow();
        }
    }

    // canvas coords to screen coords, for scissoring:
    private double sx(double cx) { return (cx - viewport.x(0.0)) / viewport.delta(1.0); }

    /**
     * Both assume viewport.x and viewport.y are linear, so dividing by delta(1.0) undoes the
     * screen-to-canvas scale.
     */
    private double sy(double cy) { return (cy - viewport.y(0.0)) / viewport.delta(1.0); }

    /**
     * Links the selected key to the first list row bound to the same ability; nothing is drawn
     * during a drag, with no selection or with an empty list.
     */
    private void tether(GuiGraphics g, double t) {
        if (selectedSlot < 0 || dragging || rowCount() == 0) return;
        KeybindConfig.Ability cur = workingSlots[selectedSlot];
        for (int i = 0; i < rowCount(); i++) {
            if (!same(cur, rowAbility(i))) continue;
            double y = 104 + i * 22 - scroll + 11 - 1;
            // If the matching row's centre is scrolled outside the window, nothing is drawn and
            // the method stops.
            if (y < 104 || y > 382) return;
            double[] c = keyCentre(selectedSlot);
            // The curve starts at the key's top edge and ends at the list's left edge (454) at the
            // row's centre.
            double sx = c[0], sy = c[1] - 12 * c[2], ex = 454, ey = y;
            DefenseFx.beginGlow(g);
            double[] prev = null;
            // A cubic Bézier with controls at (start x, 60) and (60 left of the end, end y),
            // sampled 31 times to give 30 segments.
            for (int k = 0; k <= 30; k++) {
                double u = k / 30.0, c1x = sx, c2x = ex - 60, c1y = 60, c2y = ey + 0;
                double bx = Math.pow(1 - u, 3) * sx + 3 * Math.pow(1 - u, 2) * u * c1x + 3 * (1 - u) * u * u * c2x + u * u * u * ex;
                double by = Math.pow(1 - u, 3) * sy + 3 * Math.pow(1 - u, 2) * u * c1y + 3 * (1 - u) * u * u * c2y + u * u * u * ey;
                if (prev != null) DefenseFx.line(prev[0], prev[1], bx, by, 1.3, DefenseFx.alpha(ACCENT, 0.5));
                prev = new double[]{bx, by};
            }
            // chasing dashes
            for (int d = 0; d < 3; d++) {
                // Three dots spaced a third of the curve apart, each looping every 1/0.6 ≈ 1.7 s.
                double u = (t * 0.6 + d / 3.0) % 1;
                double c1x = sx, c2x = ex - 60, c1y = 60, c2y = ey;
                double bx = Math.pow(1 - u, 3) * sx + 3 * Math.pow(1 - u, 2) * u * c1x + 3 * (1 - u) * u * u * c2x + u * u * u * ex;
                double by = Math.pow(1 - u, 3) * sy + 3 * Math.pow(1 - u, 2) * u * c1y + 3 * (1 - u) * u * u * c2y + u * u * u * ey;
                DefenseFx.dot(bx, by, 5, DefenseFx.alpha(ACCENT, 0.7));
                DefenseFx.dot(bx, by, 1.5, DefenseFx.alpha(0xFFFFFFFF, 0.9));
            }
            DefenseFx.endGlow();
            return;
        }
    }

    /**
     * The hover tests repeat each Hot rectangle so the highlight matches what a click would hit.
     */
    private void buttons(GuiGraphics g, double mx, double my, double t) {
        // DONE
        boolean hb = mx >= 20 && mx < 102 && my >= 16 && my < 36;
        DefenseFx.slant(g, 20, 16, 82, 20, 6, hb ? 0xE0282216 : 0xC80B121E);
        outline(g, 20, 16, 82, 20, 6, hb ? ACCENT : 0xFF35495D);
        g.m_280056_(this.f_96547_, "< DONE", 42, 22, 0xFFE0EAF4, false);
        // Runs the same close path as the screen's own close, which saves unless capture is
        // active.
        hot(20, 16, 82, 20, Component.m_237115_("gui.done").getString(), "Close. Your bindings are saved.", this::m_7379_);
        // SAVE KEYBINDS (primary -- prominent)
        double sx = 560, sy = 396, sw = 140;
        // sx, sy and sw here are local to the save button; sw shadows the field holding the real
        // window width.
        boolean hs = mx >= sx && mx < sx + sw && my >= sy && my < sy + 26;
        DefenseFx.slant(g, sx, sy, sw, 26, 9, hs ? DefenseFx.mix(ACCENT, 0xFFFFFFFF, 0.25) : ACCENT);
        DefenseFx.beginGlow(g);
        // The shine runs from 0.3 of the width before the button to 1.3 after it, repeating every
        // 1.6/0.7 ≈ 2.3 s.
        double s2 = sx + (t * 0.7 % 1.6 - 0.3) * sw;
        DefenseFx.gquad(s2, sy, s2 + 20, sy, s2 + 11, sy + 26, s2 - 9, sy + 26, DefenseFx.alpha(0xFFFFFFFF, 0.35),
            DefenseFx.alpha(0xFFFFFFFF, 0), DefenseFx.alpha(0xFFFFFFFF, 0), DefenseFx.alpha(0xFFFFFFFF, 0.35));
        DefenseFx.endGlow();
        String label = Component.m_237115_("button.jujutsuslop.keybind_save").getString().toUpperCase(Locale.ROOT);
        spaced(g, label, sx + sw / 2 - spacedW(label, 2, 1) / 2.0, sy + 9, 0xFF1A1206, 2, 1);
        // Besides saving, it stamps savedAt for the "saved" stamp and pulseAt for the chamber
        // pulse.
        hot(sx, sy, sw, 26, "Save Bindings",
            "Save your seal keys now. They also save when you close this page.", () -> {
                save();
                savedAt = System.nanoTime();
                pulseAt = savedAt;
                this.f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_11739_, 1.2f, 0.5f));
            });
        // SET KEY + CLEAR TECHNIQUE (when a slot is selected)
        if (selectedSlot >= 0) {
            // These controls exist only with a selected slot, so capture mode and CLEAR always
            // have a valid selectedSlot.
            spaced(g, "KEY " + (selectedSlot + 1), 20, 404, ACCENT, 2, 1);
            double kx = 76, ky = 398, kw = 110;
            boolean hk = mx >= kx && mx < kx + kw && my >= ky && my < ky + 20;
            DefenseFx.slant(g, kx, ky, kw, 20, 6, hk ? 0xE0282216 : 0xC80B121E);
            outline(g, kx, ky, kw, 20, 6, hk ? ACCENT : 0xFF6A5A3A);
            g.m_280056_(this.f_96547_, "SET KEY", (int) (kx + kw / 2) - this.f_96547_.m_92895_("SET KEY") / 2, (int) ky + 6, hk ? 0xFFFFFFFF : ACCENT, false);
            hot(kx, ky, kw, 20, "Set Key",
                "Choose this slot's key: hold up to two modifier keys, then press the key (or a mouse button)."
                    + " The key also appears in Minecraft's Controls.", () -> {
                // Entering capture clears keys left from an earlier capture and restarts the
                // overlay fade-in.
                capturing = true;
                heldKeys.clear();
                captureAt = System.nanoTime();
            });
            double cx = kx + kw + 10, cy = ky, cw = 120;
            boolean hc = mx >= cx && mx < cx + cw && my >= cy && my < cy + 20;
            DefenseFx.slant(g, cx, cy, cw, 20, 6, hc ? 0xE03A1622 : 0xC8140C12);
            outline(g, cx, cy, cw, 20, 6, DefenseFx.alpha(0xFFD86A7C, hc ? 1.0 : 0.6));
            g.m_280056_(this.f_96547_, "CLEAR TECHNIQUE", (int) (cx + cw / 2) - this.f_96547_.m_92895_("CLEAR TECHNIQUE") / 2, (int) cy + 6,
                hc ? 0xFFFFE0E6 : 0xFFE7A0AC, false);
            // selectedSlot is read when the button is clicked; particles fly from the button's top
            // centre.
            hot(cx, cy, cw, 20, "Clear Technique", "Clear the technique from the selected key.",
                () -> assign(selectedSlot, KeybindConfig.Ability.UNBOUND, cx + cw / 2, cy));
        }
    }

    // --- drag ghost / flow / hint / save stamp
// -------------------------------------
    private void ghost(GuiGraphics g, KeybindConfig.Ability ab, double mx, double my, int target, double t) {
        // Follows the cursor, up to 200 units wide, and beams to the key under the pointer with a
        // brightness pulse of about 1.9 cycles per second.
        String name = ab.isUnbound() ? "UNBOUND" : ab.displayName();
        double w = Math.min(200, this.f_96547_.m_92895_(name) + 30);
        DefenseFx.slant(g, mx - w / 2, my - 10, w, 20, 6, DefenseFx.alpha(DefenseFx.mix(0xFF0A111C, ACCENT, 0.3), 0.92));
        DefenseFx.beginGlow(g);
        DefenseFx.line(mx - w / 2 + 6, my - 10, mx + w / 2, my - 10, 1.4, DefenseFx.alpha(ACCENT, 0.9));
        DefenseFx.dot(mx, my, 26, DefenseFx.alpha(ACCENT, 0.2));
        if (target >= 0) {
            double[] c = keyCentre(target);
            DefenseFx.beam(mx, my, c[0], c[1], 1.4, ACCENT, 0.6 + 0.3 * Math.sin(t * 12));
        }
        DefenseFx.endGlow();
        g.m_280137_(this.f_96547_, name, (int) mx, (int) my - 4, 0xFFFFFFFF);
    }

    private void flowsDraw(GuiGraphics g) {
        DefenseFx.beginGlow(g);
        // Walks backwards so removing finished particles does not skip the next one.
        for (int i = flows.size() - 1; i >= 0; i--) {
            double[] p = flows.get(i);
            // Time advances a fixed 1/60 s per drawn frame, not by the real clock, so particle
            // speed follows frame rate.
            p[6] += 1.0 / 60;
            if (p[6] > p[7]) {
                flows.remove(i);
                continue;
            }
            // Particles with negative time are still waiting for their staggered start and are
            // neither drawn nor removed.
            if (p[6] < 0) continue;
            double u = DefenseFx.ease(p[6] / p[7]), a = 1 - u;
            double x = a * a * p[0] + 2 * a * u * p[2] + u * u * p[4];
            double y = a * a * p[1] + 2 * a * u * p[3] + u * u * p[5];
            // Position follows the eased quadratic Bézier through stored points 0-1, 2-3 and 4-5,
            // and the halo fades to half strength by the end.
            DefenseFx.dot(x, y, 4.5, DefenseFx.alpha((int) (long) p[8], 0.5 * (1 - u * 0.5)));
            DefenseFx.dot(x, y, 1.4, DefenseFx.alpha(0xFFFFFFFF, 0.9));
        }
        DefenseFx.endGlow();
    }

    private void hintDraw(GuiGraphics g) {
        double h = since(hintAt);
        if (h > 2) return;
        // Shown for 2 s: full opacity until 1.5 s, then linear fade. Example: 1.75 s gives (2 -
        // 1.75) × 2 = 0.5.
        double a = Math.min(1, (2 - h) * 2);
        int w = this.f_96547_.m_92895_(hint) + 20;
        DefenseFx.slant(g, 226 - w / 2.0, 418, w, 16, 5, DefenseFx.alpha(0xFF140C12, 0.9 * a));
        g.m_280137_(this.f_96547_, hint, 226, 423, DefenseFx.alpha(0xFFE7A0AC, a));
    }

    private void stamp(GuiGraphics g) {
        double u = since(savedAt);
        if (u > 1.6) return;
        // Alpha rises over 0.1 s, holds, then falls from 1.2 s to 0 at 1.6 s.
        double a = u < 0.1 ? u / 0.1 : u > 1.2 ? (1.6 - u) / 0.4 : 1;
        // The stamp starts at double size and eases down to normal over 0.16 s.
        double s = u < 0.16 ? 2.0 - DefenseFx.ease(u / 0.16) : 1;
        g.m_280168_().m_85836_();
        // Drawn at depth 50, centred under the key grid, and tilted by -0.12 radians.
        g.m_280168_().m_252880_(226, 230, 50);
        g.m_280168_().m_252781_(Axis.f_252403_.m_252961_(-0.12f));
        g.m_280168_().m_85841_((float) s, (float) s, 1);
        int R = 46;
        g.m_280509_(-R - 30, -R + 10, R + 30, R - 10, DefenseFx.alpha(RED, 0.16 * a));
        for (int k = 0; k < 3; k++) {
            int o = k * 4;
            g.m_280509_(-R - 30 + o, -R + 10 + o, R + 30 - o, -R + 12 + o, DefenseFx.alpha(RED, (0.95 - k * 0.3) * a));
            g.m_280509_(-R - 30 + o, R - 12 - o, R + 30 - o, R - 10 - o, DefenseFx.alpha(RED, (0.95 - k * 0.3) * a));
        }
        g.m_280509_(-R - 30, -R + 10, -R - 27, R - 10, DefenseFx.alpha(RED, 0.95 * a));
        g.m_280509_(R + 27, -R + 10, R + 30, R - 10, DefenseFx.alpha(RED, 0.95 * a));
        // The wording depends on whether the translated save label contains "SAVE".
        String txt = Component.m_237115_("button.jujutsuslop.keybind_save").getString().toUpperCase(Locale.ROOT).contains(
            "SAVE") ? "BINDINGS SAVED" : "SAVED";
        spaced(g, txt, -spacedW(txt, 2, 1.4) / 2.0, -5, DefenseFx.alpha(0xFFFFE6E0, a), 2, 1.4);
        g.m_280168_().m_85849_();
        // A red flash grows and fades over the first 0.5 s.
        if (u < 0.5) {
            DefenseFx.beginGlow(g);
            DefenseFx.dot(226, 230, 120 * (1 + u), DefenseFx.alpha(RED, 0.35 * (1 - u / 0.5)));
            DefenseFx.endGlow();
        }
    }

    // --- key capture
// ---------------------------------------------
    private void capture(GuiGraphics g, double t) {
        // The dim backdrop and panel fade in over 0.2 s.
        double a = DefenseFx.ease(since(captureAt) / 0.2);
        g.m_280509_(0, 0, CW, CH, DefenseFx.alpha(0xFF000000, 0.72 * a));
        int w = 420, h = 150, x = (CW - w) / 2, y = (CH - h) / 2;
        DefenseFx.slant(g, x, y, w, h, 14, DefenseFx.alpha(0xFF0A0C12, 0.96 * a));
        outline(g, x, y, w, h, 14, DefenseFx.alpha(ACCENT, a));
        DefenseFx.beginGlow(g);
        for (int k = 0; k < 2; k++) {
            // Two rings 0.625 s apart grow from radius 50 to 210 every 1.25 s and fade as they
            // grow.
            double r = 50 + ((t * 0.8 + k * 0.5) % 1) * 160;
            DefenseFx.arc(CW / 2.0, y + 78, r - 1, r + 1, 0, Math.PI * 2,
                DefenseFx.alpha(ACCENT, 0.25 * (1 - (r - 50) / 160)),
                DefenseFx.alpha(ACCENT, 0));
        }
        DefenseFx.endGlow();
        String title = "SET ABILITY KEY " + (selectedSlot + 1);
        spaced(g, title, CW / 2.0 - spacedW(title, 3, 1.4) / 2.0, y + 16, DefenseFx.alpha(0xFFF1F5FA, a), 3, 1.4);
        // live combination: held modifiers + key, shown as they're held
        StringBuilder combo = new StringBuilder();
        // Only the last three held keys are shown, the limit of two modifiers plus a main key.
        // Example: with 5 held keys, indices 2 to 4 are shown.
        int from = Math.max(0, heldKeys.size() - 1 - 2);
        for (int i = from; i < heldKeys.size(); i++) {
            if (combo.length() > 0) combo.append("  +  ");
            combo.append(KeyModifiers.name(heldKeys.get(i)));
        }
        String shown = combo.length() == 0 ? "PRESS A KEY" : combo.toString();
        double pulse = 0.7 + 0.3 * Math.sin(t * 6);
        spaced(g, shown, CW / 2.0 - spacedW(shown, 2, 1.8) / 2.0, y + 60,
            DefenseFx.alpha(combo.length() == 0 ? DefenseFx.mix(ACCENT, 0xFFFFFFFF, pulse * 0.4) : 0xFFFFFFFF, a),
            2, 1.8);
        String[] lines = {
            "Hold up to two modifier keys (any keys), then press the key.",
            "The combination is set when you let go. Mouse buttons work too.",
            "ESC cancels.   BACKSPACE unbinds the key."
        };
        for (int i = 0; i < lines.length; i++)
            g.m_280137_(this.f_96547_, lines[i], CW / 2, y + 96 + i * 12,
                DefenseFx.alpha(i == 2 ? 0xFF8FA6BC : 0xFFB6CAD9, a));
    }

    /**
     * Every other held key becomes a modifier, keeping the two pressed most recently. The binding
     * goes directly to KeyModifiers.bind, not into workingSlots, and capture ends with a bounce
     * and a sound.
     */
    private void commitCapture(InputConstants.Key main) {
        List<InputConstants.Key> mods = new ArrayList<>();
        for (InputConstants.Key k : heldKeys)
            if (!k.equals(main)) mods.add(k);
        while (mods.size() > 2) mods.remove(0); // keep the most recent
        // selectedSlot is at least 0 here because capture starts only from the Set Key button,
        // which appears only with a selection.
        KeyModifiers.bind(selectedSlot, main, mods);
        capturing = false;
        heldKeys.clear();
        pressedAt[selectedSlot] = System.nanoTime();
        pulseAt = System.nanoTime();
        this.f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_144243_, 1.6f, 0.6f));
    }

    // --- input
// ---------------------------------------------------
    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        // ESC and BACKSPACE act only while no key is held; once any key is held, they become part
        // of the combination like any other key.
        if (!capturing) return super.m_7933_(key, scan, mods);
        // ESC with no keys held cancels; BACKSPACE with none held unbinds
        if (heldKeys.isEmpty() && key == 256) {
            capturing = false;
            return true;
        }
        // Binds InputConstants.f_84822_ with no modifiers, the same value key() treats as having
        // no key.
        if (heldKeys.isEmpty() && key == 259) {
            KeyModifiers.bind(selectedSlot, InputConstants.f_84822_, java.util.List.of());
            capturing = false;
            return true;
        }
        InputConstants.Key k = InputConstants.m_84827_(key, scan);
        // Removing before adding moves a repeated press to the end, so auto-repeat never
        // duplicates a key and the newest press stays last.
        heldKeys.remove(k);
        heldKeys.add(k);
        return true;
    }

    @Override
    public boolean m_7920_(int key, int scan, int mods) {
        // Any release commits, and the main key is the last key pressed, not necessarily the one
        // released. Example: holding Ctrl, then Shift, then G and releasing any of them binds G
        // with Ctrl and Shift.
        if (capturing && !heldKeys.isEmpty()) {
            commitCapture(heldKeys.get(heldKeys.size() - 1));
            return true;
        }
        return super.m_7920_(key, scan, mods);
    }

    /**
     * The hit area is the list window, x 454 to 700 and y 104 to 382. Example: y=150 at scroll 30
     * gives (150 - 104 + 30)/22 = 3.45, so row 3. The 2-unit gap under each 20-unit row counts as
     * part of that row.
     */
    private int rowAt(double mx, double my) {
        if (mx < 454 || mx >= 700 || my < 104 || my >= 382) return -1;
        int i = (int) ((my - 104 + scroll) / 22);
        return i >= 0 && i < rowCount() ? i : -1;
    }

    private int keyAt(double mx, double my) {
        // Returns the lowest-numbered key under the point.
        for (int i = 0; i < 20; i++) if (overKey(i, mx, my)) return i;
        return -1;
    }

    /**
     * Positions are converted to canvas units before any test, so they match the Hot rectangles
     * and row layout.
     */
    @Override
    public boolean m_6375_(double rawX, double rawY, int btn) {
        double mx = viewport.x(rawX), my = viewport.y(rawY);
        // While capturing, the left button is consumed and does nothing; any other button becomes
        // the main key at once, and the keyboard keys already held become its modifiers.
        if (capturing) {
            if (btn != 0) {
                // a non-left mouse button becomes the main key of the combination
                heldKeys.remove(InputConstants.Type.MOUSE.m_84895_(btn));
                commitCapture(InputConstants.Type.MOUSE.m_84895_(btn));
            }
            return true;
        }
        // Outside capture, only the left button does anything, but all buttons are consumed.
        if (btn != 0) return true;
        Hot h = hotAt(mx, my);
        // Titled zones, which are the buttons, get the generic click sound before their action;
        // untitled zones, which are the keys, run silently.
        if (h != null && h.title() != null) {
            this.f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0f));
            h.action().run();
            return true;
        }
        if (h != null) { h.action().run(); return true; }
        // A press on a row only records the start; whether it is a click or a drag is decided by
        // movement and handled on release.
        int row = rowAt(mx, my);
        if (row >= 0) {
            pressRow = row;
            pressX = mx;
            pressY = my;
            dragging = false;
        }
        return true;
    }

    @Override
    public boolean m_7979_(double rawX, double rawY, int btn, double dx, double dy) {
        double mx = viewport.x(rawX), my = viewport.y(rawY);
        // A drag starts after the pointer moves more than 4 canvas units from the press point.
        if (pressRow >= 0 && !dragging && Math.hypot(mx - pressX, my - pressY) > 4) dragging = true;
        return true;
    }

    /**
     * Ends a row press: a drag dropped on a key selects that key and binds to it, while a plain
     * click binds to the already selected key. Press state is always reset afterwards.
     */
    @Override
    public boolean m_6348_(double rawX, double rawY, int btn) {
        double mx = viewport.x(rawX), my = viewport.y(rawY);
        // Checked again in case new scan data shortened the list after the press.
        if (pressRow >= 0 && pressRow < rowCount()) {
            KeybindConfig.Ability ab = rowAbility(pressRow);
            if (dragging) {
                int k = keyAt(mx, my);
                if (k >= 0) {
                    selectedSlot = k;
                    assign(k, ab, mx, my);
                }
            } else { // simple click: assign to selected slot, or show a hint if none
                // Particles start at the clicked row's left side, at its vertical centre on
                // screen.
                if (selectedSlot >= 0)
                    assign(selectedSlot, ab, 474, 104 + pressRow * 22 - scroll + 10);
                else {
                    hint = "Choose a seal key first, or drag the technique onto one.";
                    hintAt = System.nanoTime();
                }
            }
        }
        pressRow = -1;
        dragging = false;
        return true;
    }

    @Override
    public boolean m_6050_(double rawX, double rawY, double delta) {
        // Each unit of delta scrolls 1.5 rows (33 units); a positive delta moves toward the top.
        // Example: delta 1 at target 0 gives -33, clamped to 0.
        scrollTarget = clamp(scrollTarget - delta * 22 * 1.5);
        return true;
    }
}
