/*
 * Draws the client-side Defense menu for Guard or Dodge, chosen by the guard flag, on a fixed
 * 578x310 layout that is scaled and centred unless embedded. One screen holds three views:
 * allocation (track tiles, rank ring and detail panel), the exchange between the two moves, and a
 * paged field guide. The exchange and guide flags pick the view, and each Control's mode decides
 * whether it shows. Every figure is read from the GuardClient or DodgeClient snapshot tag. Action
 * buttons send investment packets tagged with the snapshot revision and stay locked until a new
 * revision arrives or a second passes.
 */
package com.obsadex.jujutsuslop.client.defense;

import com.obsadex.jujutsuslop.AdvancedJujutsuScreen;
import com.obsadex.jujutsuslop.KeyBindings;
import com.obsadex.jujutsuslop.ModConfigs;
import com.obsadex.jujutsuslop.client.ActiveAbilityHud;
import com.obsadex.jujutsuslop.defense.DefenseBudgetRules;
import com.obsadex.jujutsuslop.defense.DodgeRules;
import com.obsadex.jujutsuslop.defense.GuardRules;
import com.obsadex.jujutsuslop.gui.DefenseTab;
import com.obsadex.jujutsuslop.gui.HudLayoutScreen;
import com.obsadex.jujutsuslop.gui.JslopTooltip;
import com.obsadex.jujutsuslop.network.ModNetwork;
import com.obsadex.jujutsuslop.network.PacketDodgeInvestment;
import com.obsadex.jujutsuslop.network.PacketGuardInvestment;

import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Keeps only UI state. Ranks, capacity, wallet and price are read again from the client snapshot
 * on every frame and in every enabled check, so no copy here has to be kept in step with the
 * server.
 */
public class DefenseScreen extends Screen {
    /**
     * Layout width in unscaled units. All drawing, hit boxes and control positions use this space,
     * and the pose scale maps it onto the window.
     */
    static final int W = 578;

    static final int H = 310;

    /**
     * Centre of the core and rank ring on the allocation view. The connector, the plus and minus
     * particle effects and the core hover test all measure from this point.
     */
    static final int CX = 285;

    static final int CY = 146;

    /**
     * Radius handed to the guard or dodge core drawing.
     */
    static final int CORE_R = 44;

    /**
     * Inner radius of the ten-segment rank ring. RING1 is the outer radius, and the tick ring,
     * orbit arcs, hover radius and connector end are offsets from RING1.
     */
    static final int RING0 = 64;

    static final int RING1 = 72;

    /**
     * Left edge of the detail panel. The minus, plus and sneak controls and the purchase flow
     * origin are placed relative to this column.
     */
    static final int DETAIL_X = 384;

    /**
     * Secondary accent for Guard, returned by accent2(); DODGE2 is the Dodge counterpart. They
     * colour tile-to-core flows, minus implosions and the core's second tone.
     */
    static final int GUARD2 = -7350529;

    static final int DODGE2 = -9444353;

    /**
     * Translucent fill shared by the detail panel, exchange panels and guide cards.
     */
    static final int GLASS = -1073280237;

    /**
     * Control ids. 0 to 4 are header tabs, TRACK+i are track tiles and 20 and up are actions. The
     * ids select custom rendering and per-frame label updates, so they must stay distinct.
     */
    private static final int DODGE = 0;

    private static final int GUARD = 1;

    private static final int TRADE = 2;

    private static final int GUIDE = 3;

    private static final int HUD = 4;

    /**
     * Base id for track tiles. A tile's track index is its id minus TRACK, and rendering treats
     * ids TRACK to TRACK+4 as tiles, so no other control may use that range.
     */
    private static final int TRACK = 10;

    private static final int MINUS = 20;

    private static final int PLUS = 21;

    private static final int BUY = 22;

    private static final int FAVOR_DODGE = 23;

    private static final int FAVOR_GUARD = 24;

    private static final int SNEAK = 25;

    private static final int PREV = 26;

    private static final int NEXT = 27;

    /**
     * Screen restored when this one closes. It is also passed on when switching between the Guard
     * and Dodge screens, so the chain returns to the same place.
     */
    private final Screen parent;

    /**
     * When embedded is true the layout is drawn at scale 1 with no offset, no backdrop and no
     * hints, and the Dodge and Guard tabs set DefenseTab.guardSelected instead of replacing the
     * screen.
     */
    private final boolean embedded, guard;

    /**
     * Layout-to-window transform, set once the screen initialises. A window point equals layout
     * point times scale plus (ox, oy), and every mouse handler inverts it.
     */
    private float scale, ox, oy;

    /**
     * Index of the track shown in the detail panel and ring, shared by the tiles, plus, minus and
     * hints. guidePage counts pairs of guide sections, starting at 0.
     */
    private int selected, guidePage;

    /**
     * Snapshot revision at the last send. waiting() compares against it to detect the server's
     * reply.
     */
    private int sentRevision = -1;

    /**
     * At most one of guide and exchange is set, because each toggle clears the other. pending
     * locks the action buttons while a change is awaiting confirmation.
     */
    private boolean guide, exchange, pending;

    /**
     * System.nanoTime of the last send, used for the one-second timeout.
     */
    private long sent;

    private final DefenseFx.Particles fx = new DefenseFx.Particles();

    /**
     * Animation timestamps on the now() clock. opened and lastFrame start at -1 until the first
     * frame, and connectorY at -1 makes the connector snap to its tile once before it starts
     * easing.
     */
    private double opened = -1, pulseAt = -10, lastFrame = -1,
            connectorY = -1, pageSwitch = -10;

    /**
     * The three flags are fixed for the screen's lifetime. guard picks which snapshot, rules,
     * guide and colours every method uses.
     */
    public DefenseScreen(Screen parent, boolean embedded, boolean guard) {
        super(Component.m_237113_("Defense"));
        this.parent = parent;
        this.embedded = embedded;
        this.guard = guard;
    }

    /**
     * Single source for the displayed move's data. Every count, price and revision is read through
     * here, so the guard flag alone decides which move is shown and changed.
     */
    private CompoundTag data() {
        return guard ? GuardClient.snapshot : DodgeClient.snapshot;
    }

    private int[] ranks() {
        return guard ? GuardClient.ranks() : DodgeClient.ranks();
    }

    /**
     * Track count. It must match the length of the rules' NAMES arrays and of the tooltip text
     * arrays in renderHints.
     */
    private int tracks() {
        return guard ? 5 : 4;
    }

    private String name(int i) {
        return guard ? GuardRules.NAMES[i] : DodgeRules.NAMES[i];
    }

    /**
     * Formatted stat for track i at ranks r. Callers pass changed copies of r to preview the next
     * or maximum rank.
     */
    private String value(int i, int[] r) {
        return guard ? guardValue(i, r) : dodgeValue(i, r);
    }

    private String[] sections() {
        return guard ? GUARD_GUIDE : DODGE_GUIDE;
    }

    // Each entry is "title\nbody"; two entries are shown per guide page.
    private static final String[] GUARD_GUIDE = {
            "Brace and sustain\nHold the Guard or Sneak binding. Your normal window is "
                    + "0.70-2.20 seconds; each frontal combat hit refreshes it while held. "
                    + "Release lowers guard. After expiry, release and press again. Ordinary "
                    + "recovery: 0.30 seconds.",
            "Perfect timing\nThe first 0.15-0.75 seconds can intercept ONE frontal combat "
                    + "hit with no damage or strain. Later hits use normal guard, even inside "
                    + "that interval. Blocked hits never restart perfect timing.",
            "Pressure and guard break\nIncoming damage after passive defenses builds strain, "
                    + "before active reduction. Capacity is 35-120% of max health. Overflow breaks "
                    + "through proportionally. A break staggers for 0.60 seconds. Lower guard for "
                    + "1 second without damage; strain then drains over 2.5 seconds from full.",
            "Invest and rearrange\nBuy up to 30 Guard capacity. Exchange 2 unallocated Dodge "
                    + "capacity for 1 Guard capacity, up to 45. Purchases stay separate. Five tracks, "
                    + "10 ranks each. Ranks 1-4 cost 1 each, 5-8 cost 2, 9-10 cost 4. All tracks "
                    + "cost 100. Freely refund allocations. Current guards retain their starting stats; "
                    + "strain and recovery never reset.",
            "Coverage and reduction\nGuard covers your forward half. Physical reduction: 40-85%. "
                    + "Technique reduction: 25-75%. Ordinary environmental harm uses physical "
                    + "reduction but cannot refresh or perfect-parry. Domain sure-hits and void "
                    + "damage bypass Guard.",
            "Stance limits\nBracing slows movement and prevents attacking or casting. A dodge "
                    + "can cancel the stance before it breaks. No CE is required; Heavenly "
                    + "Restriction can use every track.",
            "Capacity cost\nCapacity costs 3, 6 or 9 Experience-earned training points according to "
                    + "progression length, shared with CE Fundamentals. One training point comes "
                    + "from 100 Experience."
    };

    /**
     * Same "title\nbody" format as the Guard guide. Seven entries give four guide pages, and the
     * last page holds a single card.
     */
    private static final String[] DODGE_GUIDE = {
            "Movement\nEight directions, normal collision, no CE cost. Jump first or press "
                    + "Jump and Dodge together. Air dodges preserve vertical speed and gravity; "
                    + "they do not grant another jump.",
            "Charges and recovery\nTwo charges recharge one at a time: 4 seconds baseline, down "
                    + "to 1 second. Recovery lasts until movement and protection finish, plus "
                    + "2 ticks. Attacks, guarding and techniques wait until recovery ends.",
            "Invulnerability\nEvery rank adds protection. Range: 2 to 16 ticks (0.10 to 0.80 seconds). "
                    + "Protection can continue into recovery after movement ends. Longer travel is not "
                    + "longer invulnerability. Domain sure-hits and ongoing environmental hazards "
                    + "still apply.",
            "Investment\nBuy up to 30 reusable capacity. Exchange 2 unallocated Guard capacity for 1 "
                    + "Dodge capacity, up to 45. Purchases stay separate. Each track has 10 ranks: ranks 1-4 "
                    + "cost 1 each, 5-8 cost 2, 9-10 cost 4. All tracks together cost 80. Refund "
                    + "allocations freely; charges and cooldowns never reset on respec.",
            "Distance and pace\nDistance reaches 16 blocks. Every Speed rank raises burst pace by 2.5 "
                    + "blocks/s and gets you farther along the path sooner, even if arrival falls on "
                    + "the same game tick. Terrain can shorten a dodge.",
            "Capacity cost\nCapacity costs 3, 6 or 9 Experience-earned training points according to "
                    + "progression length. One training point comes from 100 Experience. Shares "
                    + "the CE Fundamentals balance.",
            "Decoy Escape\nA backward dodge can trigger enabled CSM Decoy Escape, with its existing "
                    + "cooldown and spirit rules."
    };

    /**
     * Index numerals for guide sections. Eight entries cover both seven-section guides.
     */
    private static final String[] ROMAN = {"I", "II", "III", "IV", "V", "VI", "VII", "VIII"};

    /**
     * X of cell k in the 45-cell investment meter. For example k = 30 gives 18 + round(220.5) =
     * 239, and k = 44 gives 18 + 323 = 341.
     */
    private static int meterX(int k) { return 18 + (int) Math.round(k * 7.35); }

    /**
     * Animation clock shared with the HUD. Every timestamp in this class comes from it, except the
     * request timeout, which uses System.nanoTime.
     */
    private static double now() { return ActiveAbilityHud.time(); }

    private int accent() { return guard ? DefenseArt.MINT : DefenseArt.IRIS; }

    private int accent2() { return guard ? GUARD2 : DODGE2; }

    // A request stays pending until the server bumps the revision or one second passes.
    private boolean waiting() {
        // The flag is only cleared when this method runs. The action buttons' enabled checks and
        // the exchange hint call it, so a lost reply unlocks the buttons on the first check after
        // one second.
        if (pending && (data().m_128451_("revision") != sentRevision
                || System.nanoTime() - sent > 1_000_000_000L)) pending = false;
        return pending;
    }

    /**
     * Action codes as used here: 0 on init, 1 to buy capacity, 2 to set a track to an absolute
     * rank, 3 to set the exchange count to an absolute value. Each packet carries the revision it
     * was based on.
     */
    private void send(int action, int track, int rank) {
        sentRevision = data().m_128451_("revision");
        sent = System.nanoTime();
        // Action 0, the request sent when the screen initialises, never locks the buttons. Any
        // other action locks them until the revision changes.
        pending = action != 0;
        if (guard) ModNetwork.CHANNEL.sendToServer(
                new PacketGuardInvestment(action, track, rank, sentRevision));
        else ModNetwork.CHANNEL.sendToServer(
                new PacketDodgeInvestment(action, track, rank, sentRevision));
    }

    /**
     * Vertical tile spacing. Five Guard tiles at 38 end at y 236 and four Dodge tiles at 46 end at
     * y 222, both above the rank label at y 237.
     */
    private int step() { return tracks() == 5 ? 38 : 46; }

    int tileX(int i) {
        // Tiles bow toward the ring along a half sine. With five tracks, tile 0 gets 10 + round(14
        // x 0.309) = 14 and tile 2 gets 10 + 14 = 24; with four tracks, tile 0 gets 15.
        return 10 + (int) Math.round(14 * Math.sin(Math.PI * (i + 0.5) / tracks()));
    }

    int tileY(int i) { return 54 + i * step(); }

    /**
     * Start angle of rank segment k. Ten segments of 36 degrees run clockwise on screen from
     * straight up, so k = 10 lands back at the top.
     */
    private double segmentAngle(int k) { return -Math.PI / 2 + k * Math.PI / 5; }

    /**
     * Runs when the screen initialises. It fits the layout to the window, asks the server for a
     * fresh snapshot and registers every control in layout coordinates with its view mode: 0
     * header, 1 allocation, 2 guide, 3 exchange.
     */
    @Override
    protected void m_7856_() {
        // Fits the layout inside a 6-unit margin, capped at 1.5. In a 640x360 window, 628/578 =
        // 1.087 and 348/310 = 1.123, so scale = 1.087, ox = 6 and oy is about 11.6.
        scale = embedded ? 1 : Math.min(1.5F, Math.min((f_96543_ - 12F) / W, (f_96544_ - 12F) / H));
        ox = embedded ? 0 : (f_96543_ - W * scale) / 2;
        oy = embedded ? 0 : (f_96544_ - H * scale) / 2;
        // Refresh request. It does not set pending, so the controls stay usable while the snapshot
        // updates.
        send(0, 0, 0);
        add(DODGE, 147, 10, 63, 26, "Dodge", () -> navigate(false), () -> true, 0);
        add(GUARD, 217, 10, 63, 26, "Guard", () -> navigate(true), () -> true, 0);
        add(TRADE, 282, 10, 63, 26, "Trade", () -> {
            // Switching views clears the other flag and restarts the entrance animation through
            // pageSwitch.
            exchange = !exchange;
            guide = false;
            pageSwitch = now();
        }, () -> true, 0);
        add(GUIDE, 352, 10, 95, 26, "Field guide", () -> {
            guide = !guide;
            exchange = false;
            guidePage = 0;
            pageSwitch = now();
        }, () -> true, 0);
        // The HUD editor returns to the outer parent when embedded, otherwise to this screen.
        add(HUD, 455, 10, 110, 26, "Arrange HUD", () -> f_96541_
                .m_91152_(new HudLayoutScreen(embedded ? parent : this, guard ? 2 : 1)),
                () -> true, 0);
        for (int i = 0; i < tracks(); i++) {
            // Copy of the loop index for the lambda, since the lambda cannot capture the changing
            // i.
            int n = i;
            add(TRACK + i, tileX(i), tileY(i), 164, 30, name(i), () -> {
                // The particle flow from the tile's right edge to the core plays only when the
                // selection actually changes.
                if (selected != n) fx.flow(tileX(n) + 164, tileY(n) + 15,
                        CX, CY, 10, accent2(), 10);
                selected = n;
            }, () -> true, 1);
        }
        add(MINUS, 398, 146, 40, 24, "-", () -> {
            // Sends the absolute target rank, one below the current rank, not a decrement.
            send(2, selected, ranks()[selected] - 1);
            // Midpoint of the segment being emptied, since pi/10 is half a segment. At rank 3 this
            // is -pi/2 + 2pi/5 + pi/10 = 0, the right side of the ring.
            double a = segmentAngle(ranks()[selected] - 1) + Math.PI / 10;
            fx.implode(CX + Math.cos(a) * (RING1 - 4), CY + Math.sin(a) * (RING1 - 4),
                    34, 18, accent2());
            // Backdates the pulse so it starts at 1 - 0.35/0.9, about 0.61, which is weaker than a
            // purchase or investment.
            pulseAt = now() - 0.35;
        }, () -> !waiting() && ranks()[selected] > 0, 1);
        add(PLUS, 444, 146, 40, 24, "+", () -> {
            int rank = ranks()[selected];
            send(2, selected, rank + 1);
            // Uses segment rank, the one about to be filled, while minus uses rank-1, the one
            // being emptied.
            double a = segmentAngle(rank) + Math.PI / 10;
            fx.burst(CX + Math.cos(a) * (RING1 - 4), CY + Math.sin(a) * (RING1 - 4),
                    30, accent(), 150);
            fx.burst(CX, CY, 14, 0xFFFFFFFF, 90);
            pulseAt = now();
        }, () -> {
            // Enabled when the rank array with the selected track one higher passes the move's
            // validity rule against current capacity.
            int[] r = ranks();
            r[selected]++;
            return !waiting() && (guard
                    ? GuardRules.valid(r, data().m_128451_("capacity"))
                    : DodgeRules.valid(r, data().m_128451_("capacity")));
        }, 1);
        add(BUY, 372, 281, 194, 20, "Purchase capacity", () -> {
            // Capacity is read before sending, so the flow aims at the meter cell the new point
            // will fill. At cap 30 the target is meterX(30) + 3 = 242. The min keeps the target on
            // the last cell.
            int cap = data().m_128451_("capacity");
            send(1, 0, 0);
            fx.flow(DETAIL_X + 85, 291, meterX(Math.min(44, cap)) + 3, 270, 12, accent(), 30);
            pulseAt = now();
        }, () -> !waiting() && data().m_128471_("experienceAvailable")
                && data().m_128451_("purchased") < 30
                && data().m_128451_("wallet") >= data().m_128451_("price"), 1);
        add(FAVOR_DODGE, 24, 199, 247, 25, "Favor Dodge", () -> {
            // Raising the exchange count moves capacity toward Dodge. The flow runs from the Guard
            // side (x 439) to the Dodge side (x 139) at the exchange view's height.
            send(3, 0, data().m_128451_("exchange") + 1);
            fx.flow(139 + 300, 132, 139, 132, 14, 0xFFB6A0FF, 40);
            pulseAt = now();
        }, () -> canExchange(1), 3);
        add(FAVOR_GUARD, 307, 199, 247, 25, "Favor Guard", () -> {
            send(3, 0, data().m_128451_("exchange") - 1);
            fx.flow(139, 132, 139 + 300, 132, 14, 0xFF75F3D1, 40);
            pulseAt = now();
        }, () -> canExchange(-1), 3);
        // Only the Guard screen has this control. It flips the client config value and saves the
        // client spec at once, with no server round trip.
        if (guard) add(SNEAK, 398, 184, 158, 20, "Sneak binding", () -> {
            ForgeConfigSpec.BooleanValue c = ModConfigs.GUARD_WITH_SNEAK;
            c.set(!c.get());
            ModConfigs.CLIENT_SPEC.save();
        }, () -> true, 1);
        add(PREV, 12, 282, 66, 22, "Previous", () -> {
            // Page changes restart the guide's slide-in through pageSwitch.
            guidePage--;
            pageSwitch = now();
        }, () -> guidePage > 0, 2);
        add(NEXT, 84, 282, 66, 22, "Next", () -> {
            guidePage++;
            pageSwitch = now();
        }, () -> guidePage < (sections().length / 2), 2);
    }

    /**
     * The embedded flag goes to the tab host, which reads DefenseTab.guardSelected. Otherwise a
     * whole new Guard or Dodge screen replaces this one with the same parent.
     */
    private void navigate(boolean g) {
        if (embedded) DefenseTab.guardSelected = g;
        else f_96541_.m_91152_(g
                ? new DefenseGuardScreen(parent) : new DefenseDodgeScreen(parent));
    }

    private void add(int id, int x, int y, int w, int h, String label,
                     Runnable action, BooleanSupplier enabled, int mode) {
        // Registers the control as a renderable, clickable child. Its bounds are in layout units,
        // which works because render and the mouse handlers convert to layout space.
        m_142416_(new Control(id, x, y, w, h, label, action, enabled, mode));
    }

    /**
     * Draws each frame inside one pose push: translate by (ox, oy), scale, draw the header, draw
     * the current view, run particles, then draw the widgets with layout-space mouse coordinates,
     * then the hints.
     */
    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        // Mouse position in the unscaled W x H layout space.
        int ux = (int) ((mx - ox) / scale), uy = (int) ((my - oy) / scale);
        CompoundTag n = data();
        int[] r = ranks();
        // Allocated total for the shown ranks. It fills the investment meter and gives the
        // capacity shown as available (cap minus used).
        int cap = n.m_128451_("capacity"), used = DodgeRules.allocated(r);
        // The opaque backdrop is drawn only standalone, so an embedded screen shows over its host.
        if (!embedded) g.m_280509_(0, 0, f_96543_, f_96544_, 0xFF05070C);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(ox, oy, 0);
        // Everything up to the matching pop, widgets included, is drawn in layout units.
        g.m_280168_().m_85841_(scale, scale, 1);
        double time = now();
        // The first rendered frame fixes the opening time that all entrance animations measure
        // from.
        if (opened < 0) opened = time;
        double age = time - opened;
        // The frame delta is capped at 0.05 so that a stall or the first frame cannot make the
        // connector easing overshoot.
        double dt = lastFrame < 0 ? 0 : Math.min(0.05, time - lastFrame);
        lastFrame = time;
        // Pulse is 1 right after an action and fades linearly to 0 over 0.9.
        double pulse = Math.max(0, 1 - (time - pulseAt) / 0.9);
        int accent = accent(), accent2 = accent2();
        // View index: 0 allocation, 1 exchange, 2 guide. It drives the background field and the
        // particle density and strength.
        int page = exchange ? 1 : guide ? 2 : 0;
        // Focus point per view. 289,132 is the exchange hub (CX + 4) and 470,170 lies over the
        // guide cards.
        double coreX = exchange ? 139 + 150 : guide ? 470 : CX;
        double coreY = exchange ? 132 : guide ? 170 : CY;
        DefenseFx.field(g, 0, 0, W, H, time, guard, page,
                coreX, coreY, ux, uy, pulse, accent, accent2);
        for (GuiEventListener w : m_6702_()) if (w instanceof Control c) {
            // Mode 0 controls always show, and others show only in their own view. Active needs
            // both visibility and the enabled check, so hidden controls never run their checks.
            c.f_93624_ = c.mode == 0 || (exchange ? c.mode == 3 : guide ? c.mode == 2 : c.mode == 1);
            c.f_93623_ = c.f_93624_ && c.enabled.getAsBoolean();
            // These labels are rebuilt every frame, so they follow config changes, exchange count
            // and view toggles without extra bookkeeping.
            if (c.id == SNEAK) c.m_93666_(Component.m_237113_("Guard with Sneak: "
                    + (ModConfigs.GUARD_WITH_SNEAK.get() ? "On" : "Off")));
            if (c.id == FAVOR_DODGE) c.m_93666_(Component.m_237113_(exchangeLabel(1)));
            if (c.id == FAVOR_GUARD) c.m_93666_(Component.m_237113_(exchangeLabel(-1)));
            if (c.id == TRADE) c.m_93666_(Component.m_237113_(exchange ? "Back" : "Trade"));
            if (c.id == GUIDE) c.m_93666_(Component.m_237113_(guide ? "Allocation" : "Field guide"));
        }
        header(g, time, accent);
        // The entrance progress restarts from whichever came later, the opening or the last view
        // or page switch.
        double enter = DefenseFx.ease((time - Math.max(opened, pageSwitch)) / 0.55);
        if (exchange) renderExchange(g, n, time, enter, pulse);
        else if (guide) renderGuide(g, time, ux, uy, enter);
        else renderAllocation(g, n, r, cap, used, time, dt, ux, uy, age, pulse);
        // Particle count and strength per view: allocation 80 at 1.0, exchange 40 at 0.5, guide 70
        // at 0.3.
        fx.step(time, guard, coreX, coreY, page == 0 ? 80 : page == 1 ? 40 : 70,
                accent, accent2, W, H, page == 2 ? 0.30 : page == 1 ? 0.50 : 1.0);
        DefenseFx.beginGlow(g);
        fx.draw();
        // During the first 0.6 of opening, a glowing line sweeps from top to bottom and fades as
        // it goes.
        if (age < 0.6) {
            double yy = H * DefenseFx.ease(age / 0.6);
            DefenseFx.line(0, yy, W, yy, 8,
                    DefenseFx.alpha(accent, 0.5 * (1 - age / 0.6)));
        }
        DefenseFx.endGlow();
        // Widgets get layout-space mouse coordinates so their hover tests match the scaled pose.
        super.m_88315_(g, ux, uy, pt);
        // Hints are drawn last so they sit over the widgets, and only when standalone.
        if (!embedded) renderHints(g, ux, uy);
        g.m_280168_().m_85849_();
    }

    /**
     * Draws the title band, the move and view subtitle, and a divider line at y 44.5 with a moving
     * highlight.
     */
    private void header(GuiGraphics g, double time, int accent) {
        g.m_280024_(0, 0, W, 47, 0xE8050810, 0x40050810);
        big(g, "DEFENSE", 12, 8, 1.6F, 0xFFE0ECEC);
        g.m_280056_(f_96547_, (guard ? "GUARD" : "DODGE") + " / "
                        + (exchange ? "EXCHANGE" : guide ? "FIELD GUIDE" : "ALLOCATION"),
                13, 30, DefenseFx.mix(accent, 0xFF86949E, 0.35), false);
        DefenseFx.beginGlow(g);
        DefenseFx.beam(12, 44.5, W - 12, 44.5, 1, accent, 0.30);
        // The highlight crosses the 554-unit line at 95 per time unit and wraps about every 5.8.
        double sweep = 12 + (time * 95 % (W - 24));
        DefenseFx.line(sweep - 60, 44.5, sweep, 44.5, 2.2, DefenseFx.alpha(accent, 0.55));
        DefenseFx.dot(sweep, 44.5, 9, DefenseFx.alpha(accent, 0.35));
        DefenseFx.endGlow();
    }

    /**
     * Allocation view: available capacity label, core, rank ring, connector to the selected tile,
     * detail panel, investment meter and wallet footer.
     */
    private void renderAllocation(GuiGraphics g, CompoundTag n, int[] r, int cap, int used, double time, double dt, int ux, int uy, double age, double pulse) {
        int accent = accent(), accent2 = accent2();
        // Eased reveal of the core and connector. It starts 0.1 after opening and its input
        // reaches 1 at 0.8.
        double appear = DefenseFx.ease((age - 0.1) / 0.7);
        // The core counts as hovered within RING1 + 6 = 78 of the centre, the same radius
        // renderHints uses for the core hint.
        boolean hoverCore = Math.hypot(ux - CX, uy - CY) < RING1 + 6;
        String avail = (cap - used) + " CAPACITY AVAILABLE";
        // Backing plate sized to the label width plus 10 on each side, centred on CX.
        DefenseFx.slant(g, CX - f_96547_.m_92895_(avail) / 2 - 10, 47,
                f_96547_.m_92895_(avail) + 20, 13, 4, 0xD0060910);
        g.m_280056_(f_96547_, avail, CX - f_96547_.m_92895_(avail) / 2, 50, accent, false);
        // Dark annulus from 61 to 86 behind the ring and tick marks.
        DefenseFx.solidArc(g, CX, CY, RING0 - 3, RING1 + 14, 0, Math.PI * 2, 0x9A05080E);
        if (guard) DefenseFx.guardCore(g, CX, CY, CORE_R, time, r[selected],
                accent, accent2, pulse, hoverCore ? 1 : 0, appear);
        else DefenseFx.dodgeCore(g, CX, CY, CORE_R, time, r[selected],
                accent, accent2, pulse, hoverCore ? 1 : 0, appear);
        // The connector end eases toward the selected tile.
        double targetY = tileY(selected) + 15;
        // Moves a fraction min(1, dt x 12) of the remaining distance each frame. At 60 frames per
        // second that is about 20 percent, so a new selection is reached smoothly within a
        // fraction of a second.
        connectorY = connectorY < 0 ? targetY
                : connectorY + (targetY - connectorY) * Math.min(1, dt * 12);
        // Connector start: the selected tile's right edge at the eased height.
        double sx = tileX(selected) + 164 + (tileX(selected) - tileX(0)) * 0;
        double sy = connectorY;
        // Connector end on radius RING1 + 14 = 86, pointing from the core toward the tile, so the
        // line meets the ring radially.
        double ang = Math.atan2(sy - CY, sx - CX);
        double ex = CX + Math.cos(ang) * (RING1 + 14), ey = CY + Math.sin(ang) * (RING1 + 14);
        DefenseFx.beginGlow(g);
        for (int k = 0; k < 10; k++) {
            // Each segment is trimmed by 0.045 rad at both ends to leave a visible gap.
            double a0 = segmentAngle(k) + 0.045, a1 = segmentAngle(k + 1) - 0.045;
            // Segments reveal clockwise in turn, each starting 0.08/2.2, about 0.036, after the
            // previous one.
            double reveal = DefenseFx.ease(age * 2.2 - k * 0.08);
            a1 = a0 + (a1 - a0) * reveal;
            // Segments below the rank are lit with outer and inner glow, the segment at the rank
            // is the next one and flickers softly, and the rest are grey.
            if (k < r[selected]) {
                DefenseFx.arc(CX, CY, RING0, RING1, a0, a1,
                        DefenseFx.alpha(accent, 0.85), DefenseFx.alpha(accent, 0.50));
                DefenseFx.arc(CX, CY, RING1, RING1 + 7, a0, a1,
                        DefenseFx.alpha(accent, 0.30 + 0.30 * pulse),
                        DefenseFx.alpha(accent, 0));
                DefenseFx.arc(CX, CY, RING0 - 6, RING0, a0, a1,
                        DefenseFx.alpha(accent, 0), DefenseFx.alpha(accent, 0.25));
            } else if (k == r[selected]) {
                DefenseFx.arc(CX, CY, RING0, RING1, a0, a1,
                        DefenseFx.alpha(accent, 0.12 + 0.10 * Math.sin(time * 4)),
                        DefenseFx.alpha(accent, 0.05));
            } else {
                DefenseFx.arc(CX, CY, RING0, RING1, a0, a1,
                        DefenseFx.alpha(0xFF8A9AAA, 0.20),
                        DefenseFx.alpha(0xFF8A9AAA, 0.12));
            }
        }
        // Sixty ticks 6 degrees apart, drifting at 0.05 rad per time unit. Every fifth is longer
        // (6 against 3) and uses the accent colour.
        for (int k = 0; k < 60; k++) {
            double a = k * Math.PI / 30 + time * 0.05, r0 = RING1 + 10;
            double r1 = r0 + (k % 5 == 0 ? 6 : 3);
            DefenseFx.line(CX + Math.cos(a) * r0, CY + Math.sin(a) * r0,
                    CX + Math.cos(a) * r1, CY + Math.sin(a) * r1,
                    1.1, DefenseFx.alpha(k % 5 == 0 ? accent : 0xFFA0B0C0,
                            k % 5 == 0 ? 0.40 : 0.16));
        }
        // Two short arcs orbit in opposite directions: 0.7 rad wide at 0.9 rad per unit and 0.4
        // rad wide at -0.6.
        DefenseFx.arc(CX, CY, RING1 + 9, RING1 + 11, time * 0.9,
                time * 0.9 + 0.7, DefenseFx.alpha(accent, 0.60), DefenseFx.alpha(accent, 0));
        DefenseFx.arc(CX, CY, RING1 + 9, RING1 + 11, -time * 0.6 + 2.0,
                -time * 0.6 + 2.4, DefenseFx.alpha(accent2, 0.45),
                DefenseFx.alpha(accent2, 0));
        // Cubic Bezier from the selected tile to the ring edge.
        double c1x = sx + 50, c1y = sy, c2x = ex - Math.cos(ang) * 40, c2y = ey - Math.sin(ang) * 40;
        // The curve leaves the tile horizontally (first control point 50 to the right) and reaches
        // the ring along the radius (second control point 40 back along ang).
        double px = sx, py = sy;
        // The cubic is sampled at 28 points and drawn as straight beams between them.
        for (int i = 1; i <= 28; i++) {
            double u = i / 28.0, a = 1 - u;
            double qx = a * a * a * sx + 3 * a * a * u * c1x + 3 * a * u * u * c2x + u * u * u * ex;
            double qy = a * a * a * sy + 3 * a * a * u * c1y + 3 * a * u * u * c2y + u * u * u * ey;
            // Raising the sine to the sixth power turns it into narrow bright bands. The bands
            // move from tile to ring, at constant phase u grows by 6/14 per time unit.
            double flow = Math.pow(0.5 + 0.5 * Math.sin(u * 14 - time * 6), 6.0);
            DefenseFx.beam(px, py, qx, qy, 1, accent, (0.25 + 0.55 * flow) * appear);
            px = qx; py = qy;
        }
        DefenseFx.dot(ex, ey, 6, DefenseFx.alpha(accent, 0.60 * appear));
        DefenseFx.dot(sx, sy, 4, DefenseFx.alpha(accent, 0.50 * appear));
        DefenseFx.endGlow();
        // Zero-padded rank of the selected track, centred under the ring.
        String rank = String.format(Locale.ROOT, "RANK %02d / 10", r[selected]);
        g.m_280056_(f_96547_, rank, CX - f_96547_.m_92895_(rank) / 2, 237, 0xFF86949E, false);
        // The detail panel slides in from 24 units right, starting 0.2 after opening and settling
        // over 0.5.
        double slide = (1 - DefenseFx.ease((age - 0.2) / 0.5)) * 24;
        g.m_280168_().m_85836_();
        g.m_280168_().m_85837_(slide, 0, 0);
        DefenseFx.slant(g, DETAIL_X, 52, 182, 190, 10, GLASS);
        DefenseFx.slant(g, DETAIL_X + 9, 52, 173, 1.2, 0, DefenseFx.alpha(accent, 0.70));
        g.m_280056_(f_96547_, name(selected).toUpperCase(Locale.ROOT),
                DETAIL_X + 14, 60, DefenseFx.mix(accent, 0xFF86949E, 0.25), false);
        String v = value(selected, r);
        // The stat text fits 158 units and is at most 1.7x. A 60-unit string is drawn at 1.7, and
        // a 120-unit string at 158/120, about 1.32.
        float fit = Math.min(1.7F, 158F / Math.max(1, f_96547_.m_92895_(v)));
        big(g, v, DETAIL_X + 14, 74, fit, 0xFFE0ECEC);
        // Ten rank pips: filled below the rank, dim for the next rank, dark beyond.
        for (int k = 0; k < 10; k++) {
            int x = DETAIL_X + 14 + k * 16;
            DefenseFx.slant(g, x, 98, 14, 4, 2,
                    k < r[selected] ? accent : k == r[selected]
                            ? DefenseFx.alpha(accent, 0.30) : 0xFF26303B);
        }
        g.m_280056_(f_96547_, "Rank " + r[selected] + " / 10",
                DETAIL_X + 14, 110, 0xFF86949E, false);
        // Previews the next rank on a copy so the snapshot's array is left unchanged.
        int[] next = r.clone();
        next[selected]++;
        String nextText = r[selected] == 10 ? "Maximum investment"
                : "Next: " + value(selected, next);
        fitString(g, nextText, DETAIL_X + 14, 124, 160, 0xFFE0ECEC);
        if (r[selected] < 10) {
            // Cost of the next rank is the cumulative cost at rank+1 minus that at rank, taken
            // from DodgeRules for both moves.
            g.m_280056_(f_96547_, "Costs " + (DodgeRules.cost(r[selected] + 1)
                    - DodgeRules.cost(r[selected])), DETAIL_X + 108, 148, 0xFF86949E, false);
            g.m_280056_(f_96547_, "capacity", DETAIL_X + 108, 160, 0xFF86949E, false);
        }
        if (!guard) wrap(g, "Two charges. Each spent charge recharges in sequence.",
                DETAIL_X + 14, 184, 158, 0xFF86949E);
        g.m_280168_().m_85849_();
        DefenseFx.slant(g, 6, 250, W - 12, 56, 0, 0xCC050810);
        g.m_280509_(6, 250, W - 6, 251, DefenseFx.alpha(accent, 0.35));
        g.m_280056_(f_96547_, "INVESTMENT", 18, 256, 0xFF86949E, false);
        // Forty-five cells, one per possible capacity point: allocated cells in full accent, owned
        // but unspent cells faint, the rest dim.
        for (int k = 0; k < 45; k++) {
            int x = meterX(k);
            int c = k < used ? accent : k < cap ? DefenseFx.alpha(accent, 0.28) : 0x401C2530;
            DefenseFx.slant(g, x, 267, 6, 7, 1.5, c);
        }
        // Marker before cell 30, the purchase cap; cells beyond it can only come from trades.
        DefenseFx.slant(g, meterX(30) - 2, 264, 1.2, 13, 0, DefenseFx.alpha(0xFFFFFFFF, 0.40));
        g.m_280056_(f_96547_, used + " / " + cap + " allocated   |   "
                + n.m_128451_("purchased") + " / 30 purchased",
                18, 281, 0xFFE0ECEC, false);
        g.m_280056_(f_96547_, "Refund ranks freely. Trade capacity above.",
                18, 294, 0xFF86949E, false);
        g.m_280056_(f_96547_, "TRAINING POINTS", 372, 256, 0xFF86949E, false);
        String wallet = String.valueOf(n.m_128451_("wallet"));
        // Wallet drawn at 1.3x, right-aligned 12 units from the edge by subtracting its scaled
        // width.
        big(g, wallet, W - 12 - f_96547_.m_92895_(wallet) * 1.3F, 254, 1.3F, 0xFFE0ECEC);
        // The displayed price never goes below 1, even if the snapshot holds 0.
        g.m_280056_(f_96547_, "Price  " + Math.max(1, n.m_128451_("price"))
                + " per capacity", 372, 268, 0xFF86949E, false);
        // Shown until the snapshot reports the Experience balance as loaded; the purchase button
        // stays off until then.
        if (!n.m_128471_("experienceAvailable")) g.m_280056_(f_96547_,
                "Loading Experience balance...", DETAIL_X, 234, 0xFF86949E, false);
        DefenseFx.beginGlow(g);
        // Glow on allocated cells, bounded by the 45 cells that exist.
        for (int k = 0; k < Math.min(used, 45); k++) {
            int x = meterX(k);
            DefenseFx.dot(x + 3, 270.5, 6,
                    DefenseFx.alpha(accent, 0.18 + 0.20 * pulse));
        }
        DefenseFx.endGlow();
    }

    /**
     * Valid when no change is in flight and DefenseBudgetRules accepts the exchange count moved by
     * delta, given both moves' purchased and used totals from the snapshot.
     */
    private boolean canExchange(int delta) {
        CompoundTag n = data();
        return !waiting() && DefenseBudgetRules.valid(
                n.m_128451_("dodgePurchased"), n.m_128451_("guardPurchased"),
                n.m_128451_("exchange") + delta,
                n.m_128451_("dodgeUsed"), n.m_128451_("guardUsed"));
    }

    /**
     * Positive exchange means Guard capacity was sent to Dodge. So +1 either undoes a
     * Dodge-to-Guard transfer (e < 0) or sends more Guard (e >= 0), and -1 is the mirror.
     */
    private String exchangeLabel(int delta) {
        int e = data().m_128451_("exchange");
        if (delta > 0) return e < 0 ? "Return 2 Dodge / release 1 Guard"
                : "Send 2 Guard / receive 1 Dodge";
        return e > 0 ? "Return 2 Guard / release 1 Dodge"
                : "Send 2 Dodge / receive 1 Guard";
    }

    /**
     * Exchange view: two move panels from the shared snapshot, a central 2:1 hub showing transfer
     * direction, and rules text below.
     */
    private void renderExchange(GuiGraphics g, CompoundTag n, double time, double enter, double pulse) {
        wrap(g, "Trade unused capacity freely. Every 2 sent grants 1 to the other move.",
                12, 54, 550, 0xFF86949E);
        int e = n.m_128451_("exchange");
        for (int i = 0; i < 2; i++) {
            boolean isGuard = i == 1;
            int x = i == 0 ? 24 : 324, top = 74;
            int color = isGuard ? 0xFF75F3D1 : 0xFFB6A0FF;
            int bought = n.m_128451_(isGuard ? "guardPurchased" : "dodgePurchased");
            // Each side's capacity is computed from its purchases and the shared exchange count,
            // not read directly.
            int cap = isGuard ? DefenseBudgetRules.guard(bought, e)
                    : DefenseBudgetRules.dodge(bought, e);
            int used = n.m_128451_(isGuard ? "guardUsed" : "dodgeUsed");
            // Positive when the side has received points, negative when it has sent them, and
            // shown with a sign.
            int delta = cap - bought;
            // Panels slide in from opposite sides by 18 as enter goes from 0 to 1.
            double lift = (1 - enter) * 18 * (i == 0 ? -1 : 1);
            g.m_280168_().m_85836_();
            g.m_280168_().m_85837_(lift, 0, 0);
            DefenseFx.slant(g, x, top, 230, 118, 8, GLASS);
            DefenseFx.slant(g, x + 8, top, 222, 1.2, 0, DefenseFx.alpha(color, 0.80));
            big(g, isGuard ? "GUARD" : "DODGE", x + 14, top + 8, 1.4F, color);
            String capText = String.valueOf(cap);
            // Capacity is drawn at 2x and right-aligned at x + 214. The CAPACITY label sits 6 to
            // its left.
            big(g, capText, x + 214 - f_96547_.m_92895_(capText) * 2, top + 6, 2, 0xFFE0ECEC);
            g.m_280056_(f_96547_, "CAPACITY", x + 214 - f_96547_.m_92895_(capText) * 2
                    - f_96547_.m_92895_("CAPACITY") - 6, top + 12, 0xFF86949E, false);
            g.m_280056_(f_96547_, "Purchased   " + bought + " / 30", x + 14, top + 28,
                    0xFFE0ECEC, false);
            g.m_280056_(f_96547_, "Transferred " + (delta > 0 ? "+" : "") + delta,
                    x + 14, top + 40, delta == 0 ? 0xFF86949E : color, false);
            for (int k = 0; k < 45; k++) {
                // Forty-five cells in three rows of 15; cell k goes to column k % 15, row k / 15.
                int cx = x + 14 + (k % 15) * 13, cy = top + 56 + (k / 15) * 10;
                int c = k < used ? color : k < cap ? DefenseFx.alpha(color, 0.30) : 0x381C2530;
                DefenseFx.slant(g, cx, cy, 11, 7, 2, c);
            }
            g.m_280056_(f_96547_, "Unspent " + (cap - used) + "   /   Invested " + used,
                    x + 14, top + 92, 0xFFE0ECEC, false);
            g.m_280168_().m_85849_();
        }
        // Direction of the current balance: positive flows toward Dodge on the left, negative
        // toward Guard on the right.
        int dir = Integer.signum(e);
        DefenseFx.solidArc(g, CX + 4, 132, 0, 30, 0, Math.PI * 2, 0xD0060910);
        String ratio = "2 : 1";
        g.m_280056_(f_96547_, ratio, CX + 4 - f_96547_.m_92895_(ratio) / 2, 112,
                0xFFE0ECEC, false);
        String count = e == 0 ? "balanced" : Math.abs(e) + (Math.abs(e) == 1
                ? " transfer" : " transfers");
        g.m_280056_(f_96547_, count, CX + 4 - f_96547_.m_92895_(count) / 2, 146,
                0xFF86949E, false);
        DefenseFx.beginGlow(g);
        DefenseFx.beam(256, 132, 322, 132, 1, 0xFFA0B0C0, 0.25);
        for (int k = 0; k < 9; k++) {
            // Nine dots evenly spaced along a looping 0 to 1 phase.
            double u = (time * 0.7 + k / 9.0) % 1.0;
            // With transfers, dots travel the 66-unit gap between x 256 and 322 toward the
            // receiving side. When balanced they sway around 289, alternate dots in opposite
            // directions.
            double x = dir > 0 ? 322 - u * 66 : dir < 0 ? 256 + u * 66
                    : 289 + Math.sin(time * 2 + k) * 30 * (k % 2 == 0 ? 1 : -1);
            int c = dir > 0 ? 0xFFB6A0FF : dir < 0 ? 0xFF75F3D1
                    : DefenseFx.mix(0xFFB6A0FF, 0xFF75F3D1, k / 8.0);
            // Dots fade in and out at the ends of their path. Balanced dots use sin(pi/2) = 1 for
            // a steady 0.55 alpha.
            DefenseFx.dot(x, 132, dir == 0 ? 2.5 : 3.5,
                    DefenseFx.alpha(c, 0.55 * Math.sin(Math.PI * (dir == 0 ? 0.5 : u))));
        }
        // Hub glow takes the receiving side's colour and brightens with the action pulse.
        DefenseFx.dot(289, 132, 16, DefenseFx.alpha(
                dir > 0 ? 0xFFB6A0FF : dir < 0 ? 0xFF75F3D1 : 0xFFA0B0C0, 0.12 + 0.25 * pulse));
        DefenseFx.endGlow();
        wrap(g, "Reverse transfers at no cost. Refund invested ranks first if the move "
                + "giving up capacity does not have enough unspent points.",
                24, 236, 530, 0xFF86949E);
        g.m_280056_(f_96547_, "Purchase records stay intact. Maximum capacity: 45 in one move.",
                24, 289, 0xFFE0ECEC, false);
    }

    /**
     * Guide view: a clickable section index on the left, the current page's two cards on the right
     * and page diamonds at the bottom.
     */
    private void renderGuide(GuiGraphics g, double time, int ux, int uy, double enter) {
        int accent = accent();
        String[] s = sections();
        // Page count rounds up, so seven sections give four pages.
        int pages = (s.length + 1) / 2;
        DefenseFx.slant(g, 8, 50, 146, 226, 0, GLASS);
        g.m_280509_(8, 50, 154, 51, DefenseFx.alpha(accent, 0.60));
        g.m_280056_(f_96547_, "CODEX", 16, 56, accent, false);
        for (int i = 0; i < s.length; i++) {
            int y = indexY(i);
            // Both sections of the current pair are highlighted, since page p holds sections 2p
            // and 2p + 1.
            boolean current = i / 2 == guidePage;
            // Same row box as the click handler (y - 4 to y + 18 within x 8 to 154), so hover and
            // click agree.
            boolean hover = ux >= 8 && ux < 154 && uy >= y - 4 && uy < y + 18;
            if (current) DefenseFx.slant(g, 10, y - 4, 142, 22, 4,
                    DefenseFx.alpha(accent, 0.14));
            if (hover && !current) DefenseFx.slant(g, 10, y - 4, 142, 22, 4, 0x2090A0B0);
            if (current) g.m_280509_(10, y - 4, 12, y + 18, accent);
            g.m_280056_(f_96547_, ROMAN[i], 18, y + 3,
                    current ? accent : 0xFF86949E, false);
            fitString(g, title(s[i]), 38, y + 3, 112,
                    current ? 0xFFE0ECEC : hover ? 0xFFC6D2DA : 0xFF86949E);
        }
        double slide = (1 - enter) * 20;
        g.m_280168_().m_85836_();
        g.m_280168_().m_85837_(slide, 0, 0);
        int y = 52;
        for (int i = 0; i < 2; i++) {
            // The second slot is skipped past the last section, which leaves the last page with
            // one card.
            int index = guidePage * 2 + i;
            if (index >= s.length) continue;
            List<FormattedCharSequence> lines = f_96547_.m_92923_(
                    Component.m_237113_(body(s[index])), 372);
            // Card height is 34 for the title area plus 12 per wrapped body line, and cards stack
            // with an 8-unit gap.
            int h = 34 + lines.size() * 12;
            DefenseFx.slant(g, 164, y, 402, h, 6, GLASS);
            g.m_280509_(167, y + 2, 169, y + h - 2, accent);
            // Large faint numeral at 3x, right-aligned to x 548 as a watermark.
            big(g, ROMAN[index], 548 - f_96547_.m_92895_(ROMAN[index]) * 3, y + 6, 3,
                    DefenseFx.alpha(accent, 0.12));
            big(g, title(s[index]), 180, y + 9, 1.25F, accent);
            int ly = y + 28;
            for (var line : lines) {
                g.m_280649_(f_96547_, line, 180, ly, 0xFFE0ECEC, false);
                ly += 12;
            }
            y += h + 8;
        }
        g.m_280168_().m_85849_();
        // One diamond per page, 16 apart from x 178; the current one is filled with accent and
        // later glows.
        for (int p = 0; p < pages; p++) {
            double cx = 178 + p * 16, cy = 293;
            boolean on = p == guidePage;
            DefenseFx.poly(g, on ? accent : 0xFF34404C,
                    cx, cy - 4, cx + 4, cy, cx, cy + 4, cx - 4, cy);
        }
        String label = "PAGE " + (guidePage + 1) + " / " + pages;
        g.m_280056_(f_96547_, label, W - 12 - f_96547_.m_92895_(label), 289,
                0xFF86949E, false);
        DefenseFx.beginGlow(g);
        DefenseFx.dot(178 + guidePage * 16, 293, 9,
                DefenseFx.alpha(accent, 0.45));
        DefenseFx.endGlow();
    }

    /**
     * Top of index row i, 28 apart. Section 6 sits at 240, inside the 226-high index panel.
     */
    private static int indexY(int i) { return 72 + i * 28; }

    /**
     * Text before the first newline, or the whole string if there is none.
     */
    private static String title(String section) {
        int nl = section.indexOf('\n');
        return nl < 0 ? section : section.substring(0, nl);
    }

    /**
     * Text after the first newline, or the whole string if there is none, so an entry without a
     * newline shows the same text as title and body.
     */
    private static String body(String section) {
        int nl = section.indexOf('\n');
        return nl < 0 ? section : section.substring(nl + 1);
    }

    /**
     * Half-open rectangle test in layout units, matching the controls' own bounds.
     */
    private boolean over(int mx, int my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /**
     * Picks at most one tooltip from layout-space mouse coordinates. Checks run in order and each
     * match overwrites the title and body, so later, smaller regions such as plus, minus and sneak
     * win over the track region they sit in.
     */
    public void renderHints(GuiGraphics g, int mx, int my) {
        String title = null;
        String[] body = null;
        // Tab hit boxes repeat the tab controls' rectangles.
        if (over(mx, my, 147, 10, 63, 26)) {
            title = "Dodge";
            body = new String[]{
                    "Move with your direction keys and press your Dodge binding. "
                            + "No direction means backward. Two charges; no cursed energy cost.",
                    "You can dodge off a jump. One dodge per airborne stretch; "
                            + "land before dodging in the air again. Collision still applies."
            };
        } else if (over(mx, my, 217, 10, 63, 26)) {
            title = "Guard";
            body = new String[]{
                    "Hold your Guard binding to protect your forward half. Frontal combat "
                            + "hits refresh the window while you hold it. Release and press "
                            + "again after it expires.",
                    "You move slower and cannot attack or cast while guarding. Dodge can "
                            + "cancel an intact guard. No cursed energy cost."
            };
        } else if (over(mx, my, 282, 10, 63, 26)) {
            title = "Trade capacity";
            body = new String[]{
                    "Send 2 unspent capacity from one move to gain 1 in the other. "
                            + "Reverse each transfer freely: return the received point to recover "
                            + "the original 2.",
                    "You may buy 30 points for each move, regardless of transfers. "
                            + "Buying both sides fully allows 45 in one and 0 in the other. "
                            + "Refund ranks before taking away their capacity."
            };
        } else if (over(mx, my, 352, 10, 95, 26)) {
            title = "Field guide";
            body = new String[]{"Reference pages explain controls, protection, guard strain, "
                    + "recovery and investment. Reading them costs nothing and changes no abilities."};
        } else if (over(mx, my, 455, 10, 110, 26)) {
            title = "Arrange HUD";
            body = new String[]{"Preview all movable combat widgets together. Drag them into place "
                    + "and adjust each widget's size and opacity."};
        }
        // Exchange hints use the Favor buttons' rectangles; delta 1 is the left button at x 24 and
        // -1 the right one at x 307.
        if (exchange) {
            for (int delta : new int[]{1, -1}) {
                if (over(mx, my, delta == 1 ? 24 : 307, 199, 247, 25)) {
                    title = exchangeLabel(delta);
                    CompoundTag n = data();
                    int e = n.m_128451_("exchange") + delta;
                    // Runs the same budget rule with both used totals at zero. If that passes
                    // while canExchange fails, only invested ranks are blocking the trade.
                    boolean budget = DefenseBudgetRules.valid(
                            n.m_128451_("dodgePurchased"), n.m_128451_("guardPurchased"), e, 0, 0);
                    // Reasons go from most to least specific: possible now, waiting for the
                    // server, blocked by invested ranks, or blocked by the budget itself.
                    body = new String[]{
                            canExchange(delta) ? "Click to make this free, reversible exchange."
                                    : waiting() ? "Waiting for the server to confirm your previous change."
                                    : budget ? "Refund ranks on the side giving up capacity first. "
                                    + "This trade would leave it with fewer points than it has invested."
                                    : "Not enough purchased capacity to fund this exchange, "
                                    + "or the 15-transfer limit has been reached.",
                            "Purchases remain recorded on their original side. Transferring "
                                    + "never resets charges, guard strain or cooldowns."
                    };
                }
            }
        } else if (!guide) {
            // A hovered tile gives its own track. The detail panel's top 90 units or the core
            // instead give the selected track.
            int track = -1;
            for (int i = 0; i < tracks(); i++) if (over(mx, my, tileX(i), tileY(i), 164, 30)) track = i;
            if (over(mx, my, DETAIL_X, 52, 182, 90) || Math.hypot(mx - CX, my - CY) < RING1 + 6) track = selected;
            if (track >= 0) {
                title = name(track);
                int[] r = ranks();
                // Copies with this track at 10 and at rank + 1 (capped at 10) give the Maximum and
                // Next previews without touching the snapshot.
                int[] max = r.clone();
                max[track] = 10;
                int[] next = r.clone();
                next[track] = Math.min(10, next[track] + 1);
                // The Guard array has five entries and the Dodge array four, so the index stays in
                // range as long as tracks() matches.
                String text = guard ? new String[]{
                        "How long guard stays raised without a hit. Each frontal combat hit refreshes "
                                + "this entire window while held. It does not refresh Perfect Guard.",
                        "Time after raising guard in which ONE frontal combat hit can be stopped with "
                                + "no damage or strain. Later hits use ordinary reduction. The normal window "
                                + "always lasts at least this long. Repeated hits do not restart perfect timing.",
                        "Damage guard can absorb as strain before breaking, measured against maximum health. "
                                + "Strain counts damage after passive defenses but BEFORE this guard's reduction. "
                                + "Damage beyond the remaining capacity breaks through.",
                        "Reduces frontal physical hits and ordinary environmental damage while guarding, "
                                + "on top of passive defenses. Environmental damage cannot trigger Perfect "
                                + "Guard or refresh the stance. Domain sure-hits and void damage bypass guard.",
                        "Reduces frontal JJC technique damage while guarding, on top of passive defenses. "
                                + "Strain still accumulates from the hit before this reduction. Domain "
                                + "sure-hits bypass guard."
                }[track] : new String[]{
                        "Time to recover one spent charge. Your two charges refill one at a time. "
                                + "Changing upgrades does not restart or shorten a recharge already running.",
                        "Horizontal distance across clear ground. Walls and terrain can shorten the path. "
                                + "Air dodges retain gravity and jump momentum. More distance does not grant "
                                + "more invulnerability.",
                        "Average burst pace along the dodge path. Higher ranks move you clear of danger "
                                + "sooner, with smooth acceleration and braking. This does not increase distance "
                                + "or grant another jump.",
                        "Brief protection against combat hits, projectiles and explosions from the start "
                                + "of the dodge. Domain sure-hits, falls and ongoing environmental damage still "
                                + "apply. Protection can outlast movement; actions wait until recovery ends."
                }[track];
                // The second line always shows the current and maximum values. The third gives the
                // next value and its incremental cost, or notes the track is full.
                body = new String[]{text,
                        "Now: " + value(track, r) + ". Maximum: " + value(track, max) + ".",
                        r[track] == 10 ? "This track is fully upgraded."
                                : "Next: " + value(track, next) + ". Costs "
                                + (DodgeRules.cost(r[track] + 1) - DodgeRules.cost(r[track]))
                                + " capacity. Minus refunds the full cost of the last rank."};
            }
            if (over(mx, my, 398, 146, 40, 24)) {
                title = "Refund last rank";
                body = new String[]{
                        "Returns the full capacity cost of the last rank to this move. Free and "
                                + "repeatable. Purchased capacity is retained; Experience is not refunded.",
                        "Active moves keep their starting stats. Charges, strain and recovery "
                                + "are never reset."
                };
            }
            if (over(mx, my, 444, 146, 40, 24)) {
                title = "Invest in " + name(selected);
                int rank = ranks()[selected];
                body = new String[]{rank == 10 ? "Already at maximum rank."
                        : "Next rank costs " + (DodgeRules.cost(rank + 1)
                                - DodgeRules.cost(rank))
                                + " unspent capacity. Use Purchase capacity or Trade if "
                                + "you need more.",
                        "Ranks 1-4 cost 1 each; 5-8 cost 2 each; 9-10 cost 4 each. A "
                                + "fully upgraded track costs 20. Every rank improves its stat."};
            }
            if (guard && over(mx, my, 398, 184, 158, 20)) {
                title = "Guard with Sneak";
                body = new String[]{"When enabled, holding Sneak can raise guard as well "
                        + "as your dedicated Guard binding. Turn this off to crouch "
                        + "without bracing. This is a local control preference."};
            }
            if (over(mx, my, 6, 250, 350, 56)) {
                title = "Investment budget";
                body = new String[]{
                        "Purchased capacity is permanent and capped at 30 per move. "
                                + "Allocated capacity is the amount currently spent on ranks. "
                                + "Trade can raise one move's budget to 45.",
                        "All Dodge tracks cost 80 to maximize; all Guard tracks cost 100. "
                                + "Choose your strengths. Refund ranks and reverse transfers "
                                + "freely; there are no daily limits."
                };
            }
            if (over(mx, my, 365, 250, 207, 56)) {
                title = "Purchase capacity";
                CompoundTag n = data();
                // Checks run in the same order as the purchase button's enabled test, so the first
                // failing condition explains why the button is off.
                String why = !n.m_128471_("experienceAvailable")
                        ? "Waiting for your Experience balance."
                        : n.m_128451_("purchased") >= 30
                        ? "All 30 points for this move are already purchased."
                        : n.m_128451_("wallet") < n.m_128451_("price")
                        ? "You need more unspent training points."
                        : "Buy 1 permanent capacity for this move.";
                body = new String[]{why,
                        "Price: " + n.m_128451_("price") + " training points from JSlop "
                                + "Experience. One training point is earned per 100 Experience. "
                                + "This is the same balance used by CE Fundamentals, not vanilla "
                                + "XP or Advanced Jujutsu Points.",
                        "Purchases are capped at 30 per move even when points are "
                                + "transferred. Available with either progression system. "
                                + "No grade or daily limit; baseline defense requires no purchase."
                };
            }
        }
        // The tooltip is confined to the layout bounds and coloured with the move's accent.
        // Nothing is drawn when no region matched.
        if (title != null) JslopTooltip.render(g, mx, my, W, H, accent(), title, body);
    }

    private void wrap(GuiGraphics g, String s, int x, int y, int w, int color) {
        for (var line : f_96547_.m_92923_(Component.m_237113_(s), w)) {
            g.m_280649_(f_96547_, line, x, y, color, false);
            y += 13;
        }
    }

    /**
     * Draws text at the given scale with its top-left corner at (x, y), inside its own pose push
     * so the scale does not leak.
     */
    private void big(GuiGraphics g, String s, float x, float y, float size, int color) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        g.m_280168_().m_85841_(size, size, 1);
        g.m_280056_(f_96547_, s, 0, 0, color, false);
        g.m_280168_().m_85849_();
    }

    /**
     * Only ever shrinks text to fit width w. A 140-unit string in 112 gives fit 0.8 and moves it
     * down (1 - 0.8) x 4 = 0.8 to stay centred on the 8-unit line.
     */
    private void fitString(GuiGraphics g, String s, int x, int y, int w, int color) {
        float fit = Math.min(1, (float) w / Math.max(1, f_96547_.m_92895_(s)));
        big(g, s, x, y + (1 - fit) * 4, fit, color);
    }

    /**
     * Handles mouse clicks. The menu binding is checked first, on the raw button, so it closes the
     * menu from any view. Coordinates are then mapped into layout space.
     */
    @Override
    public boolean m_6375_(double x, double y, int button) {
        if (KeyBindings.OPEN_ADVANCED_MENU.m_90830_(button)) {
            AdvancedJujutsuScreen.closeByBinding();
            return true;
        }
        double ux = (x - ox) / scale, uy = (y - oy) / scale;
        // Left clicks on an index row jump to that row's page. pageSwitch is reset only when the
        // page changes, so clicking the current pair does not replay the slide-in.
        if (guide && button == 0 && ux >= 8 && ux < 154) {
            for (int i = 0; i < sections().length; i++) {
                if (uy >= indexY(i) - 4 && uy < indexY(i) + 18) {
                    if (guidePage != i / 2) {
                        guidePage = i / 2;
                        pageSwitch = now();
                    }
                    return true;
                }
            }
        }
        // Widgets receive layout coordinates, matching the bounds they were registered with.
        return super.m_6375_(ux, uy, button);
    }

    @Override
    public boolean m_6348_(double x, double y, int button) {
        // Releases are mapped the same way so drags and presses end on the right widget.
        return super.m_6348_((x - ox) / scale, (y - oy) / scale, button);
    }

    /**
     * In the guide, scrolling turns pages and is always consumed, even at the first or last page.
     * Other views pass the scroll on in layout coordinates.
     */
    @Override
    public boolean m_6050_(double x, double y, double delta) {
        if (guide) {
            int pages = (sections().length + 1) / 2;
            // Scrolling up (positive delta) goes back a page. The result is clamped to 0..pages-1,
            // so with four pages, scrolling down on page 3 stays on 3.
            int next = Math.max(0, Math.min(pages - 1, guidePage - (int) Math.signum(delta)));
            if (next != guidePage) {
                guidePage = next;
                pageSwitch = now();
            }
            return true;
        }
        return super.m_6050_((x - ox) / scale, (y - oy) / scale, delta);
    }

    /**
     * The menu binding closes the menu before any other key handling, matching the mouse path.
     */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (KeyBindings.OPEN_ADVANCED_MENU.m_90832_(keyCode, scanCode)) {
            AdvancedJujutsuScreen.closeByBinding();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    /**
     * Closing returns to the parent screen, not to the game.
     */
    @Override
    public void m_7379_() { f_96541_.m_91152_(parent); }

    /**
     * The game keeps running while this screen is open.
     */
    @Override
    public boolean m_7043_() { return false; }

    /**
     * Button whose visibility follows its mode and whose active state follows its enabled check;
     * render updates both every frame. Its drawing depends on the outer screen's state.
     */
    private final class Control extends Button {
        /**
         * Checked every frame while visible. It decides whether the button can be pressed and how
         * dim it looks.
         */
        final BooleanSupplier enabled;

        /**
         * View the control belongs to: 0 always, 1 allocation, 2 guide, 3 exchange.
         */
        final int mode;

        final int id;

        Control(int id, int x, int y, int w, int h, String s, Runnable run,
                BooleanSupplier enabled, int mode) {
            // Pressing simply runs the supplied action; enabling is handled through the active
            // flag set in render.
            super(x, y, w, h, Component.m_237113_(s), button -> run.run(), f_252438_);
            this.id = id;
            this.enabled = enabled;
            this.mode = mode;
        }

        /**
         * Custom drawing. Track tiles go to renderTrack, and the rest become slanted buttons
         * tinted by move, with highlights for the current tab or view and for hover.
         */
        @Override
        protected void m_87963_(GuiGraphics g, int mx, int my, float pt) {
            int accent = accent();
            // Hover counts only while the control is active, so disabled buttons never light up.
            boolean hover = m_198029_() && f_93623_;
            int x = m_252754_(), y = m_252907_(), w = f_93618_, h = f_93619_;
            if (id >= TRACK && id < TRACK + 5) { renderTrack(g, id - TRACK, hover); return; }
            // The current move's tab and an open Trade or Guide view draw as selected.
            boolean on = (id == DODGE && !guard) || (id == GUARD && guard)
                    || (id == TRADE && exchange) || (id == GUIDE && guide);
            // Tabs and Favor buttons keep fixed move colours; everything else follows the current
            // move's accent.
            int tint = id == DODGE ? 0xFFB6A0FF : id == GUARD ? 0xFF75F3D1
                    : id == FAVOR_DODGE ? 0xFFB6A0FF : id == FAVOR_GUARD ? 0xFF75F3D1 : accent;
            // Shorter buttons get a smaller slant so their labels stay clear of the edges.
            double skew = h >= 24 ? 6 : 4;
            DefenseFx.slant(g, x, y, w, h, skew, on
                    ? DefenseFx.alpha(DefenseFx.mix(0xFF0A121A, tint, 0.22), 0.95)
                    : hover ? 0xE0131D29 : f_93623_ ? 0xD00B1119 : 0xA0080C12);
            // Idle buttons get a bottom edge line, and selected or hovered ones get a top bar
            // instead.
            if (!on && !hover) DefenseFx.slant(g, x, y + h - 1, w - skew,
                    1, 0, f_93623_ ? 0xFF2B3A48 : 0xFF1A222B);
            else DefenseFx.slant(g, x + skew, y, w - skew, 1.2, 0,
                    DefenseFx.alpha(tint, on ? 0.90 : 0.55));
            String label = m_6035_().getString();
            int color = !f_93623_ ? 0xFF56606B : on ? tint : hover ? 0xFFFFFFFF : 0xFFE0ECEC;
            // Plus and minus are drawn at 1.5x and centred; subtracting width x 0.75 is half the
            // scaled width.
            if (id == PLUS || id == MINUS) {
                big(g, label, x + w / 2.0F - f_96547_.m_92895_(label) * 0.75F,
                        y + h / 2.0F - 6, 1.5F, color);
            } else {
                // Other labels shrink to fit the button width minus 14 and are centred both ways.
                float fit = Math.min(1, (float) (w - 14) / Math.max(1, f_96547_.m_92895_(label)));
                DefenseScreen.this.big(g, label,
                        x + w / 2.0F - f_96547_.m_92895_(label) * fit / 2,
                        y + (h - 8 * fit) / 2, fit, color);
            }
            if (on || (hover && f_93623_)) {
                DefenseFx.beginGlow(g);
                DefenseFx.line(x + skew, y + 0.5, x + w, y + 0.5, 5,
                        DefenseFx.alpha(tint, on ? 0.35 : 0.20));
                DefenseFx.endGlow();
            }
        }

        /**
         * Draws a track tile: slide-in offset, selection marker, name, ten rank pips, the
         * formatted value on the right and a tooltip indicator.
         */
        private void renderTrack(GuiGraphics g, int i, boolean hover) {
            int accent = accent();
            int x = m_252754_(), y = m_252907_(), w = f_93618_, h = f_93619_;
            boolean chosen = i == selected;
            int[] r = ranks();
            // Tiles slide in one after another, each starting 0.14/2.6, about 0.054, after the
            // previous one.
            double in = DefenseFx.ease((now() - opened) * 2.6 - i * 0.14);
            // Offset starts at -36 and settles to 0, plus a 3-unit nudge on hover or 4 when
            // selected.
            double dx = (1 - in) * -36 + (hover && !chosen ? 3 : 0) + (chosen ? 4 : 0);
            g.m_280168_().m_85836_();
            g.m_280168_().m_85837_(dx, 0, 0);
            DefenseFx.slant(g, x, y, w, h, 6, chosen
                    ? DefenseFx.alpha(DefenseFx.mix(0xFF0A121A, accent, 0.20), 0.95)
                    : hover ? 0xE0121C27 : 0xC809101A);
            if (chosen) DefenseFx.poly(g, accent, x + 6, y, x + 9, y, x + 3, y + h, x, y + h);
            g.m_280614_(f_96547_, m_6035_(), x + 14, y + 6,
                    chosen ? accent : 0xFFE0ECEC, false);
            // Rank pips 7 units apart, fainter on tiles that are not selected.
            for (int k = 0; k < 10; k++) {
                DefenseFx.slant(g, x + 14 + k * 7, y + 19, 5, 4, 1,
                        k < r[i] ? (chosen ? accent : DefenseFx.alpha(accent, 0.75))
                                : 0xFF26303B);
            }
            String v = value(i, r);
            // The value fits a 66-unit slot at no more than 0.75x and is right-aligned 10 from the
            // tile edge.
            float fit = Math.min(0.75F, 66F / Math.max(1, f_96547_.m_92895_(v)));
            DefenseScreen.this.big(g, v, x + w - 10 - f_96547_.m_92895_(v) * fit,
                    y + 19 + (1 - fit) * 2, fit, chosen ? 0xFFE0ECEC : 0xFF86949E);
            JslopTooltip.drawIndicator(g, x + w - 22, y + 5, m_274382_(), accent);
            if (chosen || hover) {
                DefenseFx.beginGlow(g);
                DefenseFx.line(x + 6, y + 0.5, x + w, y + 0.5, 6,
                        DefenseFx.alpha(accent, chosen ? 0.30 : 0.15));
                if (chosen) DefenseFx.line(x + 1.5, y + h, x + 7.5, y, 6,
                        DefenseFx.alpha(accent, 0.35));
                DefenseFx.endGlow();
            }
            g.m_280168_().m_85849_();
        }
    }

    /**
     * Values are converted for display: tick counts divided by 20 become seconds (44 ticks show as
     * "2.20 s"), and fractions times 100 become percentages.
     */
    private String guardValue(int track, int[] r) {
        var s = GuardRules.stats(r);
        return switch (track) {
            case 0 -> String.format(Locale.ROOT, "%.2f s", s.window() / 20.0);
            // Perfect timing shows both units; 15 ticks reads "0.75 s / 15 ticks".
            case 1 -> String.format(Locale.ROOT, "%.2f s / %d ticks",
                    s.perfect() / 20.0, s.perfect());
            case 2 -> String.format(Locale.ROOT, "%.0f%% max health", s.threshold() * 100);
            case 3 -> String.format(Locale.ROOT, "%.0f%% reduction", s.physical() * 100);
            default -> String.format(Locale.ROOT, "%.0f%% reduction", s.technique() * 100);
        };
    }

    private String dodgeValue(int track, int[] r) {
        // Dodge stats also depend on DodgeClient.frameTier(), so the same ranks can show different
        // values at other tiers.
        var s = DodgeRules.stats(r, DodgeClient.frameTier());
        return switch (track) {
            case 0 -> String.format(Locale.ROOT, "%.2f s / charge", s.recharge() / 20.0);
            case 1 -> String.format(Locale.ROOT, "%.1f blocks", s.distance());
            // Pace is stored per tick and multiplied by 20 to show per second.
            case 2 -> String.format(Locale.ROOT, "%.2f blocks/s pace", s.pace() * 20);
            // Immunity is shown as seconds and ticks, like Guard's perfect timing.
            default -> String.format(Locale.ROOT, "%.2f s / %d ticks",
                    s.immunity() / 20.0, s.immunity());
        };
    }
}
