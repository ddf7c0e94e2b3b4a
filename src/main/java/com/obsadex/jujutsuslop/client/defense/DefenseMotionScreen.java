/*
 * Shows a scaled, interactive preview of a dodge animation on a copy of the local player, inside a
 * fixed 820x458 design that is scaled to fit the window. The setup method builds the mannequin
 * once and adds buttons at design coordinates. Each frame, advance() moves the shared tick by
 * wall-clock time, and the render method converts that tick to a pose time. It then draws the
 * stage, the timeline and the buttons. Mouse handlers convert window coordinates into design units
 * before hit-testing, so the scale and origin fields must be set before any input or drawing.
 */
package com.obsadex.jujutsuslop.client.defense;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.obsadex.jujutsuslop.AdvancedJujutsuScreen;
import com.obsadex.jujutsuslop.KeyBindings;

import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;

import java.util.Locale;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraft.world.item.ItemStack;

import org.joml.Quaternionf;

/** 820x458 design scaled into the GUI, with an orbitable preview stage and a seekable timeline. */
public final class DefenseMotionScreen extends Screen {
    private static final int W = 820;
    private static final int H = 458;
    private static final int INK = 0xFF080A12;
    private static final int WHITE = 0xFFE0E4F0;
    private static final int SILVER = 0xFF989FB6;
    private static final int VIOLET = 0xFFB5A3DF;

    /**
     * Screen that the back action returns to.
     */
    private final Screen parent;
    /**
     * Preview entity built once, on the first setup that finds both a player and a world; it stays
     * null otherwise.
     */
    private RemotePlayer mannequin;
    private DodgePreviewAnimation animation;
    private DodgeMotion.Direction direction = DodgeMotion.Direction.LEFT;
    private float scale;
    private float originX;
    private float originY;
    /**
     * Playback position in ticks: it wraps at 25, but the pose and timeline use at most 15.
     */
    private float tick;
    /**
     * View yaw in degrees, used to rotate both the stage's travel path and the mannequin.
     */
    private float yaw = -28.0F;
    private float speed = 1.0F;
    /**
     * Nanosecond timestamp of the last advance; zero means no frame has been timed yet.
     */
    private long clock;
    private boolean playing = true;
    private boolean travel = true;
    private boolean scrubbing;
    private boolean orbiting;
    private boolean heldItem;
    /**
     * Last pointer x, in design units, during an orbit drag; each drag step turns by the distance
     * from it.
     */
    private double orbitX;

    public DefenseMotionScreen(final Screen parent) {
        super(Component.m_237113_("Defense / Dodge motion"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        // Fits the design into the window with a 6 px margin per side, capped at 1.5x; e.g.
        // 854x480 gives min(842/820, 468/458) ≈ 1.022.
        this.scale = Math.min(1.5F, Math.min((this.f_96543_ - 12.0F) / W, (this.f_96544_ - 12.0F) / H));
        // Centers the scaled design; for 854x480 this gives originX ≈ 8 and originY = 6.
        this.originX = (this.f_96543_ - W * this.scale) / 2.0F;
        this.originY = (this.f_96544_ - H * this.scale) / 2.0F;
        if (this.mannequin == null && this.f_96541_.f_91074_ != null && this.f_96541_.f_91073_ != null) {
            final LocalPlayer source = this.f_96541_.f_91074_;
            this.mannequin = new RemotePlayer(this.f_96541_.f_91073_,
                    new GameProfile(UUID.randomUUID(), "DefensePreview")) {
                // Skin, model type and model parts are read from the local player on each call, so
                // the mannequin matches the player's look.
                @Override public ResourceLocation m_108560_() { return source.m_108560_(); }
                @Override public String m_108564_() { return source.m_108564_(); }
                @Override public boolean m_36170_(final PlayerModelPart part) { return source.m_36170_(part); }
            };
            this.mannequin.m_146884_(source.m_20182_());
            this.mannequin.m_6853_(true);
            // The body, head and their previous rotations are all set to 180 so the figure starts
            // facing the same way each time.
            this.mannequin.f_20883_ = this.mannequin.f_20884_ = this.mannequin.f_20885_ = this.mannequin.f_20886_ = 180.0F;
            this.mannequin.m_146922_(180.0F);
            this.mannequin.f_19859_ = 180.0F;
            // Only armor slots are filled here; the hand slots are set later by the held-item
            // toggle.
            for (final EquipmentSlot slot : EquipmentSlot.values()) {
                if (slot.m_20743_() == EquipmentSlot.Type.ARMOR) this.mannequin.m_8061_(slot, source.m_6844_(slot).m_41777_());
            }
            final IAnimation layer = PlayerAnimationAccess.getPlayerAssociatedData(this.mannequin).get(DodgePreviewAnimation.ID);
            // If the data stored under DodgePreviewAnimation.ID is not that type, animation stays
            // null. motionReady() then fails, and the stage shows the unavailable message.
            if (layer instanceof DodgePreviewAnimation preview) this.animation = preview;
        }
        int index = 0;
        // Grid cells of a 3x3 compass that leave the center (1,1) empty for the "AIM" label. The
        // labels below are matched to Direction.values() by position.
        final int[][] cells = {{1,0},{2,0},{2,1},{2,2},{1,2},{0,2},{0,1},{0,0}};
        final String[] names = {"F", "F / R", "R", "B / R", "B", "B / L", "L", "F / L"};
        for (final DodgeMotion.Direction d : DodgeMotion.Direction.values()) {
            // Cells are 59x35 apart with 54x29 buttons; e.g. cell (2,1) lands at x=722, y=152.
            this.m_142416_(new MotionButton(604 + cells[index][0] * 59, 117 + cells[index][1] * 35, 54, 29,
                    names[index], () -> select(d), () -> this.direction == d));
            index++;
        }
        this.m_142416_(new MotionButton(18, 17, 62, 23, "Back", this::m_7379_, () -> false));
        this.m_142416_(new MotionButton(592, 244, 94, 25, "Replay", this::replay, () -> false));
        this.m_142416_(new MotionButton(695, 244, 103, 25, "Play / Pause", () -> {
            this.playing = !this.playing;
            // Restarts the clock so the next frame's elapsed time is counted from the toggle.
            this.clock = System.nanoTime();
        }, () -> !this.playing));
        final float[] speeds = {0.25F, 0.5F, 1.0F};
        final String[] labels = {"0.25x", "0.5x", "1x"};
        for (int i = 0; i < 3; i++) {
            // The value is copied into a final local so each lambda keeps its own speed.
            final float value = speeds[i];
            this.m_142416_(new MotionButton(592 + i * 70, 295, 64, 24, labels[i], () -> this.speed = value, () -> this.speed == value));
        }
        this.m_142416_(new MotionButton(592, 345, 100, 24, "Front", () -> this.yaw = 0.0F, () -> Math.abs(this.yaw) < 0.01));
        this.m_142416_(new MotionButton(700, 345, 98, 24, "Side", () -> this.yaw = -90.0F, () -> Math.abs(this.yaw + 90.0F) < 0.01));
        this.m_142416_(new MotionButton(592, 379, 100, 25, "Show travel", () -> this.travel = !this.travel, () -> this.travel));
        this.m_142416_(new MotionButton(700, 379, 98, 25, "Held item", () -> {
            this.heldItem = !this.heldItem;
            if (this.mannequin != null && this.f_96541_.f_91074_ != null) {
                for (final EquipmentSlot slot : new EquipmentSlot[] {EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND}) {
                    this.mannequin.m_8061_(slot, this.heldItem ? this.f_96541_.f_91074_.m_6844_(slot).m_41777_() : ItemStack.f_41583_);
                }
            }
        }, () -> this.heldItem));
        // Starts timing from setup, so the first advance measures only the time since the layout
        // was built.
        this.clock = System.nanoTime();
    }

    /**
     * Switching direction restarts the motion from tick 0 but leaves play or pause as it was.
     */
    public void select(final DodgeMotion.Direction next) { this.direction = next; this.tick = 0.0F; this.clock = System.nanoTime(); }

    public void replay() { this.tick = 0.0F; this.playing = true; this.clock = System.nanoTime(); }

    /** Pauses the preview at the given direction, time, view yaw and travel setting. */
    public void preview(final DodgeMotion.Direction next, final float at, final float view, final boolean displacement) {
        this.direction = next;
        this.tick = at;
        this.yaw = view;
        this.travel = displacement;
        this.playing = false;
    }

    /**
     * Needs the preview layer as well as DodgeMotion.ready(); the stage checks this before every
     * seek.
     */
    public boolean motionReady() { return this.animation != null && DodgeMotion.ready(); }

    /**
     * Lets other code recognize the mannequin by identity, since it is a separate entity object
     * from the local player.
     */
    public boolean ownsPreview(final Entity entity) { return entity == this.mannequin; }

    private void advance() {
        final long now = System.nanoTime();
        // Frame time is capped at 0.1 s so a stall cannot jump the motion far ahead.
        final double elapsed = this.clock == 0L ? 0.0D : Math.min(0.1D, (now - this.clock) / 1_000_000_000.0D);
        this.clock = now;
        if (this.playing && !this.scrubbing) {
            // Converts seconds to ticks at 20 per second times speed; e.g. 0.05 s at 0.5x adds 0.5
            // tick.
            this.tick += elapsed * 20.0D * this.speed;
            // Wrapping at 25 while the pose stops at 15 holds the final pose for 10 ticks (0.5 s
            // at 1x) before looping.
            if (this.tick > 25.0F) this.tick %= 25.0F;
        }
    }

    @Override
    public boolean m_7043_() { return true; }

    @Override
    public void m_88315_(final GuiGraphics g, final int mx, final int my, final float partial) {
        this.advance();
        // All drawing uses this clamped time, so the motion, phase text and timeline stop at 15
        // ticks (0.75 s).
        final float at = Math.min(15.0F, this.tick);
        // Mouse position in design units, passed to the widget render below so hover tests match
        // buttons placed in design coordinates.
        final int ux = (int) ((mx - this.originX) / this.scale);
        final int uy = (int) ((my - this.originY) / this.scale);
        g.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0xFF030409);
        // Everything up to the matching pop is drawn in design units through this translate and
        // scale.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(this.originX, this.originY, 0.0F);
        g.m_280168_().m_85841_(this.scale, this.scale, 1.0F);
        g.m_280509_(0, 0, W, H, INK);
        g.m_280637_(0, 0, W, H, 0xFF343347);
        g.m_280056_(this.f_96547_, "ADVANCED JUJUTSU / DEFENSE", 99, 20, SILVER, false);
        g.m_280056_(this.f_96547_, "Dodge choreography", 99, 34, WHITE, false);
        g.m_280056_(this.f_96547_, "ANIMATION PREVIEW", W - 18 - this.f_96547_.m_92895_("ANIMATION PREVIEW"), 26, VIOLET, false);
        g.m_280509_(18, 61, 802, 62, 0xFF373344);
        g.m_280509_(18, 76, 574, 365, 0xFF090D17);
        g.m_280637_(18, 76, 556, 289, 0xFF252D40);
        g.m_280056_(this.f_96547_, this.direction.label.toUpperCase(Locale.ROOT), 34, 91, WHITE, false);
        g.m_280056_(this.f_96547_, "Drag to orbit", 34, 106, 0xFF707C99, false);
        this.stage(g, at);
        g.m_280056_(this.f_96547_, "DIRECTION", 592, 88, SILVER, false);
        g.m_280056_(this.f_96547_, "Opponent remains ahead", 592, 101, 0xFF747D95, false);
        g.m_280137_(this.f_96547_, "AIM", 690, 164, 0xFF6F778E);
        g.m_280056_(this.f_96547_, "PLAYBACK", 592, 228, SILVER, false);
        g.m_280056_(this.f_96547_, "SPEED", 592, 280, SILVER, false);
        g.m_280056_(this.f_96547_, "VIEW", 592, 329, SILVER, false);
        g.m_280056_(this.f_96547_, DodgeMotion.phase(at).toUpperCase(Locale.ROOT), 34, 380, VIOLET, false);
        // Converts ticks to seconds; 15 ticks shows as "0.75 / 0.75 s".
        final String time = String.format(Locale.ROOT, "%.2f / 0.75 s", at / 20.0F);
        g.m_280056_(this.f_96547_, time, 554 - this.f_96547_.m_92895_(time), 380, SILVER, false);
        final int tx = 34;
        final int ty = 405;
        final int tw = 520;
        g.m_280509_(tx, ty, tx + tw, ty + 3, 0xFF2B3041);
        // The progress bar maps 15 ticks to the 520 px track; at 7.5 it fills to x=294.
        g.m_280509_(tx, ty, tx + (int) (tw * at / 15.0F), ty + 3, 0xFFB3A0D6);
        // Tick marks at fixed pose times; e.g. 2.5 lands at x≈120 and 10 at x≈380, near the phase
        // labels below.
        for (final float marker : new float[] {1.0F, 2.5F, 7.0F, 10.0F, 15.0F}) {
            final int x = tx + (int) (tw * marker / 15.0F);
            g.m_280509_(x, ty - 4, x + 1, ty + 8, 0xFF57526E);
        }
        final int cursor = tx + (int) (tw * at / 15.0F);
        g.m_280509_(cursor - 2, ty - 3, cursor + 3, ty + 6, WHITE);
        g.m_280056_(this.f_96547_, "SET", 34, 421, 0xFF727B94, false);
        g.m_280056_(this.f_96547_, "GLIDE", 140, 421, 0xFF727B94, false);
        g.m_280056_(this.f_96547_, "BRACE", 278, 421, 0xFF727B94, false);
        g.m_280056_(this.f_96547_, "RECOVER", 440, 421, 0xFF727B94, false);
        g.m_280056_(this.f_96547_, "Visual preview only.", 592, 425, 0xFF8B92A7, false);
        g.m_280056_(this.f_96547_, "Live dodge: Defense menu.", 592, 437, 0xFF8B92A7, false);
        // Buttons are drawn inside the scaled pose so they line up with the rest of the design.
        super.m_88315_(g, ux, uy, partial);
        g.m_280168_().m_85849_();
    }

    private void stage(final GuiGraphics g, final float at) {
        // The spinning arc uses wall-clock time rather than the tick, so it keeps turning while
        // paused.
        final double seconds = System.nanoTime() / 1_000_000_000.0D;
        for (int i = -5; i <= 5; i++) {
            // Eleven lines spread from 28 px apart at the top to 54 px apart at the bottom, which
            // gives a floor in perspective.
            line(g, 296 + i * 28, 210.0F, 296 + i * 54, 348.0F, 0xFF182235);
            final float p = (i + 5) / 10.0F;
            // Squared spacing packs the cross lines near the far edge: i=-5 gives y=222, i=0 gives
            // 253, and i=5 gives 347.
            final int y = (int) (222.0F + p * p * 125.0F);
            line(g, 28.0F, y, 564.0F, y, 0xFF182235);
        }
        ellipse(g, 296.0F, 310.0F, 211.0F, 34.0F, 0xFF3C3C58, 0.0D, Math.PI * 2.0D);
        ellipse(g, 296.0F, 310.0F, 203.0F, 31.0F, 0xFF252B42, 0.0D, Math.PI * 2.0D);
        // An arc of 1.15 rad that moves at 0.25 rad per second.
        ellipse(g, 296.0F, 310.0F, 218.0F, 37.0F, 0xFF766488, seconds * 0.25D, seconds * 0.25D + 1.15D);
        for (int i = 0; i < 18; i++) {
            final double a = i * Math.PI / 9.0D;
            line(g, (float) (296.0D + 213.0D * Math.cos(a)), (float) (310.0D + 34.0D * Math.sin(a)),
                    (float) (296.0D + 219.0D * Math.cos(a)), (float) (310.0D + 38.0D * Math.sin(a)), 0xFF48415D);
        }
        // Converts degrees to radians.
        final float angle = this.yaw * 0.017453292F;
        // Rotates the direction's x/z by the view yaw; at yaw 0 this gives dx=x and dz=-z.
        final float dx = this.direction.x * Mth.m_14089_(angle) - this.direction.z * Mth.m_14031_(angle);
        final float dz = -this.direction.x * Mth.m_14031_(angle) - this.direction.z * Mth.m_14089_(angle);
        final float progress = DodgeMotion.travel(at);
        // Centers the travel on the platform: progress 0 moves 80 units back and progress 1 moves
        // 80 units forward.
        final float shift = this.travel ? (progress - 0.5F) * 160.0F : 0.0F;
        final float x = 296.0F + dx * shift;
        // Depth moves are squashed to 0.27 of the width to fit the flat floor; the dots use the
        // same ratio, since 160*0.27=43.2.
        final float y = 312.0F + dz * shift * 0.27F;
        if (this.travel) {
            for (int i = 0; i < 24; i++) {
                final float p = i / 23.0F;
                // Dots up to the current progress are lit, and the rest stay dim.
                final int c = p <= progress ? 0xFF78688D : 0xFF30394F;
                final float cx = 296.0F + dx * (p - 0.5F) * 160.0F;
                final float cy = 312.0F + dz * (p - 0.5F) * 43.2F;
                g.m_280509_((int) cx - 1, (int) cy - 1, (int) cx + 1, (int) cy + 1, c);
            }
            // Fades in from tick 1 to 3 and out from tick 6 to 10; e.g. at=2 gives 0.5, at=5 gives
            // 1, and at=8 gives 0.5.
            final float envelope = Mth.m_14036_((at - 1.0F) / 2.0F, 0.0F, 1.0F) * (1.0F - Mth.m_14036_((at - 6.0F) / 4.0F, 0.0F, 1.0F));
            for (int strand = 0; strand < 3; strand++) {
                for (int n = 0; n < 14; n++) {
                    final float t = n / 14.0F;
                    final float t2 = (n + 1) / 14.0F;
                    // The three strands sit at offsets -5, 0 and +5.
                    final float b = (strand - 1) * 5;
                    // Alpha goes from 110*envelope at the figure down toward 0 at the tail.
                    final int alpha = (int) (envelope * (1.0F - t) * 110.0F);
                    final int col = (alpha << 24) | 0x9B95C9;
                    // Each strand trails 42 units behind the figure and bows up by as much as 4
                    // units at its middle through the sine term.
                    line(g, x - dx * t * 42.0F + dz * b, y - dz * t * 11.0F + b - 4.0F - (float) Math.sin(t * Math.PI) * 4.0F,
                            x - dx * t2 * 42.0F + dz * b, y - dz * t2 * 11.0F + b - 4.0F - (float) Math.sin(t2 * Math.PI) * 4.0F, col);
                }
            }
        }
        ellipse(g, x, y + 1.0F, 21.0F, 5.0F, 0xFF333047, 0.0D, Math.PI * 2.0D);
        if (this.motionReady()) {
            // The preview layer is set to the clamped time before drawing, so the pose matches the
            // timeline.
            this.animation.seek(this.direction, at);
            // The half-turn about Z flips the model upright in GUI space, then the yaw turns it to
            // the view angle.
            final Quaternionf rotation = new Quaternionf().rotationZ((float) Math.PI).rotateY(angle);
            InventoryScreen.m_280432_(g, (int) x, (int) y, 76, rotation, null, this.mannequin);
        } else {
            g.m_280137_(this.f_96547_, "Motion preview unavailable; check the log.", 296, 200, SILVER);
        }
    }

    private static void line(final GuiGraphics g, final float x, final float y, final float x2, final float y2, final int color) {
        final float dx = x2 - x;
        final float dy = y2 - y;
        final float length = (float) Math.sqrt(dx * dx + dy * dy);
        // Skips nearly zero-length segments, which would have no direction to rotate toward.
        if (length < 0.01) return;
        final PoseStack p = g.m_280168_();
        p.m_85836_();
        p.m_252880_(x, y, 0.0F);
        // Rotates around the start point so the rectangle below lies along the segment.
        p.m_252781_(Axis.f_252403_.m_252961_((float) Math.atan2(dy, dx)));
        // A 1 px high rectangle, rounded up in length, is rotated into place to draw the line.
        g.m_280509_(0, 0, (int) Math.ceil(length), 1, color);
        p.m_85849_();
    }

    private static void ellipse(final GuiGraphics g, final float x, final float y, final float rx, final float ry,
            final int c, final double start, final double end) {
        // Uses about 18 segments per radian with at least 8; a full ellipse gets 113, and the 1.15
        // rad arc gets 20.
        final int steps = Math.max(8, (int) ((end - start) * 18.0D));
        for (int i = 0; i < steps; i++) {
            final double a = start + (end - start) * i / steps;
            final double b = start + (end - start) * (i + 1) / steps;
            line(g, x + rx * (float) Math.cos(a), y + ry * (float) Math.sin(a),
                    x + rx * (float) Math.cos(b), y + ry * (float) Math.sin(b), c);
        }
    }

    private void scrub(final double x) {
        // Maps the 520 px track from x=34 to tick 0..15; x=294 gives 7.5. The clamp handles the
        // wider hit area from 28 to 560.
        this.tick = (float) Mth.m_14008_((x - 34.0D) / 520.0D * 15.0D, 0.0D, 15.0D);
        // Scrubbing pauses playback, so the chosen frame stays on screen.
        this.playing = false;
    }

    @Override
    public boolean m_6375_(final double x, final double y, final int button) {
        if (KeyBindings.OPEN_ADVANCED_MENU.m_90830_(button)) {
            AdvancedJujutsuScreen.closeByBinding();
            return true;
        }
        final double ux = (x - this.originX) / this.scale;
        final double uy = (y - this.originY) / this.scale;
        // The timeline is checked before the stage because both areas are hit-tested; the timeline
        // box does not overlap the stage box.
        if (button == 0 && ux >= 28.0D && ux <= 560.0D && uy >= 397.0D && uy <= 419.0D) {
            this.scrubbing = true;
            this.scrub(ux);
            return true;
        }
        if (button == 0 && ux >= 18.0D && ux <= 574.0D && uy >= 76.0D && uy <= 365.0D) {
            this.orbiting = true;
            this.orbitX = ux;
            return true;
        }
        // Widgets receive design-space coordinates, which match their design-space positions.
        return super.m_6375_(ux, uy, button);
    }

    @Override
    public boolean m_7979_(final double x, final double y, final int button, final double dx, final double dy) {
        final double ux = (x - this.originX) / this.scale;
        if (this.scrubbing) { this.scrub(ux); return true; }
        if (this.orbiting) {
            // Each design unit dragged turns the view by 0.6 degrees; a 50 unit drag turns 30.
            this.yaw = Mth.m_14177_(this.yaw + (float) (ux - this.orbitX) * 0.6F);
            this.orbitX = ux;
            return true;
        }
        // Drag deltas are divided by the scale as well, so widgets see movement in design units.
        return super.m_7979_(ux, (y - this.originY) / this.scale, button, dx / this.scale, dy / this.scale);
    }

    @Override
    public boolean m_6348_(final double x, final double y, final int button) {
        // Any release ends both drag modes, whichever button was released.
        this.scrubbing = false;
        this.orbiting = false;
        return super.m_6348_((x - this.originX) / this.scale, (y - this.originY) / this.scale, button);
    }

    @Override
    public boolean m_7933_(final int key, final int scan, final int modifiers) {
        if (KeyBindings.OPEN_ADVANCED_MENU.m_90832_(key, scan)) {
            AdvancedJujutsuScreen.closeByBinding();
            return true;
        }
        // GLFW key code 32 (space) toggles playback, the same as the Play / Pause button.
        if (key == 32) {
            this.playing = !this.playing;
            this.clock = System.nanoTime();
            return true;
        }
        return super.m_7933_(key, scan, modifiers);
    }

    @Override
    public void m_7379_() { this.f_96541_.m_91152_(this.parent); }

    @Override
    public void m_7861_() {
        // Clears the preview layer; when the mannequin was never built, animation is null and
        // nothing is cleared.
        if (this.animation != null) {
            this.animation.clear();
        }
    }

    private final class MotionButton extends Button {
        /**
         * Evaluated on each draw to choose the highlighted style, so selection state is not stored
         * on the button itself.
         */
        private final BooleanSupplier selected;

        MotionButton(final int x, final int y, final int w, final int h, final String text, final Runnable action, final BooleanSupplier selected) {
            super(x, y, w, h, Component.m_237113_(text), b -> action.run(), f_252438_);
            this.selected = selected;
        }

        @Override
        protected void m_87963_(final GuiGraphics g, final int mx, final int my, final float partial) {
            // The selected style overrides hover, which overrides the idle style, for both the
            // fill and the border.
            final boolean on = this.selected.getAsBoolean();
            final boolean hover = this.m_198029_();
            g.m_280509_(this.m_252754_(), this.m_252907_(), this.m_252754_() + this.f_93618_, this.m_252907_() + this.f_93619_,
                    on ? 0xFF272437 : hover ? 0xFF202433 : 0xFF111723);
            g.m_280637_(this.m_252754_(), this.m_252907_(), this.f_93618_, this.f_93619_, on ? 0xFFA595C5 : hover ? 0xFF7C789B : 0xFF343D51);
            // The violet accent bar on the left is inset by 4 px at the top and bottom.
            if (on) g.m_280509_(this.m_252754_(), this.m_252907_() + 4, this.m_252754_() + 2, this.m_252907_() + this.f_93619_ - 4, VIOLET);
            // (height-8)/2 centers text that is 8 px tall vertically.
            g.m_280653_(DefenseMotionScreen.this.f_96547_, this.m_6035_(), this.m_252754_() + this.f_93618_ / 2,
                    this.m_252907_() + (this.f_93619_ - 8) / 2, on ? WHITE : SILVER);
        }
    }
}
