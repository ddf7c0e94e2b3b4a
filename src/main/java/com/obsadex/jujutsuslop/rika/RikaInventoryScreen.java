/*
 * Draws Rika's chest screen over a full-screen shader backdrop of an eye, feeding it per-frame
 * state: time since first open, the cursor or hovered chest slot, and whether a stack is carried.
 * Each background pass first calls watch, which compares every chest slot with its last snapshot
 * and spawns embers, sounds and floating whispers for items given or taken. It then draws slot
 * glows, embers and a plate that rises behind the player's slots. The label pass draws the name, a
 * held count and the whispers, dropping those older than 1.8. The render override veils slots
 * until the lid or the plate has opened far enough.
 */
package com.obsadex.jujutsuslop.rika;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.obsadex.jujutsuslop.JujutsuSlop;
import com.obsadex.jujutsuslop.client.csm.CommandFx;
import com.obsadex.jujutsuslop.client.csm.RikaFx;
import com.obsadex.jujutsuslop.client.defense.DefenseFx;
import com.obsadex.jujutsuslop.gui.CelestialUi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/** Rika's chest screen: a shader-drawn eye that opens, follows the cursor and
 *  reacts to items being given or taken. */
@OnlyIn(Dist.CLIENT)
public class RikaInventoryScreen extends AbstractContainerScreen<RikaInventoryMenu> {
    /**
     * Colours are packed as 0xAARRGGBB ints; DefenseFx.alpha is applied to them wherever opacity
     * changes.
     */
    private static final int BLOOD = 0xFFB0101C, VILE = 0xFFFF2A3A, BONE = 0xFFE8DCC4, SILVER = 0xFFD8DCE8;

    // Whispers shown when an item is given or taken.
    private static final String[] FED = {"MINE", "I'LL KEEP IT", "SAFE WITH ME",
            "FOR YUTA", "MORE", "FOREVER"};
    private static final String[] TAKEN = {"TAKE IT", "CAREFUL", "COME BACK", "YUTA…"};

    /**
     * Last-seen contents of each chest slot; watch compares against these and replaces an entry
     * after reacting, so each change fires one effect.
     */
    private final ItemStack[] seen = new ItemStack[RikaInventory.SIZE];
    private final CommandFx.Embers embers = new CommandFx.Embers();
    /**
     * Each whisper is {text, screen x, screen y, start time}; the casts in m_280003_ rely on this
     * order and on the last three being boxed Doubles.
     */
    private final List<Object[]> whispers = new ArrayList<>();
    private final Random random = new Random();

    /**
     * openedAt stays -1 until the first init, which lets m_7856_ tell a first open from a later
     * re-init; fedAt and twitchAt start in the past so the feed and twitch terms begin inactive.
     */
    private double openedAt = -1, fedAt = -10, twitchAt = -10;
    /**
     * lookA is the smoothed gaze angle in radians and lookS the smoothed gaze strength 0..1; all
     * three ease toward per-frame targets in m_7286_.
     */
    private double lookA, lookS, dilate = 0.9;

    public RikaInventoryScreen(RikaInventoryMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        // The panel is 236 by 258, and the eye centre, plate and labels are placed by offsets
        // inside it.
        f_97726_ = 236;
        f_97727_ = 258;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Only the first init takes the snapshot and plays the opening sound, so a re-init, such
        // as after a resize, does not treat items already present as newly given.
        if (openedAt < 0) {
            openedAt = CelestialUi.time();
            for (int i = 0; i < RikaInventory.SIZE; i++)
                seen[i] = f_97732_.f_38839_.get(i).m_7993_().m_41777_();
            f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_215762_, 0.5f, 0.8f));
        }
    }

    /**
     * Elapsed time since the first open, in CelestialUi.time units; 0 before init.
     */
    private double age() {
        return openedAt < 0 ? 0 : CelestialUi.time() - openedAt;
    }

    private double shown() {
        // The ease input is 0 at age 0.5 and 1 at age 1.1; for example, at age 0.8 it is 0.5.
        return DefenseFx.ease((age() - 0.5) / 0.6);
    }

    /** Eyelid openness, 0 shut to 1 open: stays shut briefly, eases open with a
     *  slight overshoot, and dips during a random twitch. */
    private double lid(double t) {
        double age = age();
        if (age < 0.35) return 0;
        // k runs 0..1 over ages 0.35 to 1.2. At k=0.5, open is 1-0.125+0.06=0.935; near k=0.8 it
        // overshoots to about 1.027; at k=1 it settles at 1.
        double k = Math.min(1, (age - 0.35) / 0.85);
        double open = 1 - Math.pow(1 - k, 3) + Math.sin(Math.PI * k) * 0.06;
        double tw = t - twitchAt;
        // A twitch lasts 0.22 and cuts openness by at most 10%, at its midpoint 0.11 after
        // twitchAt.
        if (tw > 0 && tw < 0.22) open *= 1 - 0.1 * Math.sin(Math.PI * tw / 0.22);
        return open;
    }

    /**
     * All eye state is updated before anything is drawn, so the backdrop, glows and plate all use
     * this frame's values.
     */
    protected void m_7286_(GuiGraphics g, float pt, int mx, int my) {
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        double t = CelestialUi.time(), shown = shown();
        int x = f_97735_, y = f_97736_;
        double ex = x + 118, ey = y + 88;                 // her eye

        watch(t, ex, ey);
        // The chance is per call, so twitches come more often at higher frame rates.
        if (random.nextDouble() < 0.002) twitchAt = t;

        // She reads the slot under the cursor if it is hers, else the cursor.
        Slot over = f_97734_;
        // Only chest slots, with an index below SIZE and backed by a RikaInventory, draw her gaze;
        // the player's slots fall back to the cursor.
        boolean overCrypt = over != null && over.f_40219_ < RikaInventory.SIZE
                && over.f_40218_ instanceof RikaInventory;
        // Adding 8 aims at the centre of the 16-pixel slot.
        double tx = overCrypt ? x + over.f_40220_ + 8 : mx;
        double ty = overCrypt ? y + over.f_40221_ + 8 : my;
        double ta = Math.atan2(ty - ey, tx - ex);
        // Gaze strength reaches its maximum at 90 pixels from the eye centre.
        double ts = Math.min(1, Math.hypot(tx - ex, ty - ey) / 90.0);
        // Wrapping the difference through atan2 of sin and cos makes the gaze turn the short way.
        // From 3.0 toward -3.0 the gap becomes +0.28 rather than -6.0, so lookA moves about 0.034.
        lookA += Math.atan2(Math.sin(ta - lookA), Math.cos(ta - lookA)) * 0.12;
        // Each frame closes 12% of the angle gap and 10% of the strength gap, so the easing
        // depends on frame rate.
        lookS += (ts - lookS) * 0.1;

        // The pupil is narrow while nothing is carried, wide while an item is
        // held, and narrows briefly after she is fed.
        double feed = Math.max(0, 1 - (t - fedAt) / 1.2);
        // With an item carried just after a feed, this gives 0.8-0.25=0.55.
        double wantDilate = (f_97732_.m_142621_().m_41619_() ? 0.25 : 0.8) - 0.25 * feed;
        if (age() < 1.4)   // dilated on opening, easing down as she wakes
            wantDilate = 1 - 0.75 * DefenseFx.ease((age() - 0.4) / 1.0);
        // The pupil closes 8% of the gap to wantDilate each frame.
        dilate += (wantDilate - dilate) * 0.08;
        // wake falls from 1 at open to 0 at age 2.6.
        double wake = Math.max(0, 1 - age() / 2.6);

        double lid = lid(t);
        Space.draw(g, f_96543_, f_96544_, t, ex, ey, 84, mx, my,
                lid, lookA, lookS, dilate, feed, wake);

        // Slot glows fade in row by row as the lid opens.
        DefenseFx.beginGlow(g);
        for (int i = 0; i < RikaInventory.SIZE; i++) {
            Slot s = f_97732_.f_38839_.get(i);
            double cx = x + s.f_40220_ + 8, cy = y + s.f_40221_ + 8;
            // Row i/9 delays each row by 0.12 of lid, so row 0 starts at lid 0.5 and row 2 at
            // 0.74; each row's ease input spans 0.4 of lid.
            double a = DefenseFx.ease((lid - 0.5 - (i / 9) * 0.12) / 0.4);
            boolean hot = s == over;
            if (s.m_6657_())   // a star on the void, not a box around air
                DefenseFx.dot(cx, cy, 13, DefenseFx.alpha(VILE, (0.16 + 0.06 * Math.sin(t * 2 + i)) * a));
            // The hovered chest slot gets a ring plus a wider glow.
            if (hot) {
                DefenseFx.arc(cx, cy, 9.2, 11, 0, Math.PI * 2, DefenseFx.alpha(0xFFFFE0E0, 0.9 * a),
                        DefenseFx.alpha(VILE, 0.3 * a));
                DefenseFx.dot(cx, cy, 18, DefenseFx.alpha(VILE, 0.25 * a));
            }
        }

        // Embers trickle toward her eye as the plate is shown.
        double dt = embers.step(t);
        // The trickle rate scales with shown, so embers build up as the plate rises.
        embers.trickle(dt, 6 * shown, ex, ey, 260, BLOOD, 0.35);
        // draw gets at least 0.4, so embers still show before the plate appears.
        embers.draw(Math.max(shown, 0.4));
        DefenseFx.endGlow();

        // The plate, sliding up from below with a silver line at its top.
        int py = y + 182 - 13, pl = x + 38 - 10, pr = x + 38 + 162 + 8;
        // The plate is shifted 16 pixels down when hidden and 0 when fully shown; the push and pop
        // around it move only the plate and the player slot frames.
        double rise = (1 - shown) * 16;
        g.m_280168_().m_85836_();
        g.m_280168_().m_85837_(0, rise, 0);
        g.m_280024_(pl, py, pr, y + f_97727_, DefenseFx.alpha(0xFF0C0608, 0.94 * shown),
                DefenseFx.alpha(0xFF050203, 0.96 * shown));
        DefenseFx.beginGlow(g);
        DefenseFx.line(pl, py, pr, py, 1, DefenseFx.alpha(SILVER, 0.45 * shown));
        DefenseFx.line(pl + 6, py + 3, pl + 40, py + 3, 1, DefenseFx.alpha(VILE, 0.5 * shown));
        DefenseFx.line(pl, y + f_97727_, pr, y + f_97727_, 1, DefenseFx.alpha(SILVER, 0.2 * shown));
        DefenseFx.endGlow();

        // Indices from SIZE upward are the player's slots; each gets a border, a dark fill and a
        // lighter bottom edge, all faded by shown.
        for (int i = RikaInventory.SIZE; i < f_97732_.f_38839_.size(); i++) {
            Slot s = f_97732_.f_38839_.get(i);
            int sx = x + s.f_40220_, sy = y + s.f_40221_;
            g.m_280509_(sx - 1, sy - 1, sx + 17, sy + 17, DefenseFx.alpha(0xFF140B0E, shown));
            g.m_280509_(sx, sy, sx + 16, sy + 16, DefenseFx.alpha(0xFF070304, shown));
            g.m_280509_(sx - 1, sy + 16, sx + 17, sy + 17, DefenseFx.alpha(0xFF3A2A2E, shown));
        }
        g.m_280168_().m_85849_();
    }

    /** She watches what changed: given goes in happily, taken is noticed. */
    private void watch(double t, double ex, double ey) {
        for (int i = 0; i < RikaInventory.SIZE; i++) {
            ItemStack now = f_97732_.f_38839_.get(i).m_7993_();
            ItemStack was = seen[i];
            // Unchanged slots are skipped.
            if (ItemStack.m_41728_(now, was)) continue;
            Slot s = f_97732_.f_38839_.get(i);
            double sx = f_97735_ + s.f_40220_ + 8, sy = f_97736_ + s.f_40221_ + 8;
            // A slot counts as given when its count rose, or when it is non-empty and m_41656_
            // does not match it to the old stack. Empty to anything is given; 5 to 3 of a matching
            // stack is taken.
            boolean given = now.m_41613_() > (was.m_41619_() ? 0 : was.m_41613_())
                    || (!now.m_41619_() && !ItemStack.m_41656_(now, was));
            if (given) {
                fedAt = t;
                // Sixteen embers start on a ring of radius 4 to 12 around the slot, and every
                // third one is lighter.
                for (int k = 0; k < 16; k++) {   // embers drawn from the slot into her eye
                    double a = random.nextDouble() * Math.PI * 2, r = 4 + random.nextDouble() * 8;
                    embers.inward(sx + Math.cos(a) * r, sy + Math.sin(a) * r, ex, ey,
                            1.2 + random.nextDouble() * 0.5, k % 3 == 0 ? 0xFFFFD0C0 : VILE, 1.4);
                }
                // The whisper starts 12 pixels above the slot centre, in screen coordinates.
                whispers.add(new Object[]{FED[random.nextInt(FED.length)], sx, sy - 12, t});
                f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_11912_,
                        0.5f + random.nextFloat() * 0.1f, 0.3f));
            } else {   // taken: a silver burst, and sometimes a whisper
                embers.burst(sx, sy, 12, 55, SILVER);
                // A whisper follows one take in three.
                if (random.nextInt(3) == 0)
                    whispers.add(new Object[]{TAKEN[random.nextInt(TAKEN.length)], sx, sy - 12, t});
            }
            // Updating the snapshot makes each change fire only once.
            seen[i] = now.m_41777_();
        }
    }

    /**
     * Label coordinates are relative to the panel origin, which is why the stored screen positions
     * of whispers are shifted by f_97735_ and f_97736_.
     */
    protected void m_280003_(GuiGraphics g, int mx, int my) {
        double t = CelestialUi.time(), shown = shown();
        int held = 0;
        for (int i = 0; i < RikaInventory.SIZE; i++)
            if (f_97732_.f_38839_.get(i).m_6657_()) held++;

        RikaFx.glitchName(g, f_96547_, "RIKA", 4, 2, 1.15f, t, 0.05, BONE, shown);
        String count = held + " / " + RikaInventory.SIZE;
        String note = held == RikaInventory.SIZE ? "SHE CAN HOLD NO MORE" : "HELD";
        // Text is right-aligned 4 pixels from the panel edge; its width is scaled by the same 0.9
        // used to draw it.
        CommandFx.text(g, count, f_97726_ - 4 - f_96547_.m_92895_(count) * 0.9, 3,
                DefenseFx.alpha(held == RikaInventory.SIZE ? VILE : 0xFFD8C8C8, shown), 0.9);
        CommandFx.text(g, note, f_97726_ - 4 - f_96547_.m_92895_(note) * 0.6, 14,
                DefenseFx.alpha(0xFF9A8E92, shown), 0.6);
        // The inventory title rides down with the plate by the same 16-pixel offset.
        int iy = 172 + (int) ((1 - shown) * 16);
        CommandFx.text(g, f_169604_.getString().toUpperCase(Locale.ROOT), 38, iy,
                DefenseFx.alpha(0xFF9A8E92, shown), 0.62);

        Iterator<Object[]> it = whispers.iterator();
        while (it.hasNext()) {
            Object[] w = it.next();
            double age = t - (double) w[3];
            // Expired whispers are removed through the iterator, which allows removal during the
            // loop.
            if (age > 1.8) { it.remove(); continue; }
            double fade = Math.sin(Math.PI * age / 1.8);   // up, and fully gone again
            String s = (String) w[0];
            float sc = 0.65f;
            // Each whisper is centred on its slot and rises 12 pixels per unit of age, about 21.6
            // by the time it expires.
            double wx = (double) w[1] - f_97735_ - f_96547_.m_92895_(s) * sc / 2;
            double wy = (double) w[2] - f_97736_ - age * 12;
            RikaFx.glitchName(g, f_96547_, s, wx, wy, sc, t, 0.4, 0xFFFF6070, 0.9 * fade);
        }
    }

    /**
     * The veil flags are set before super renders, so this frame's slots use this frame's lid and
     * plate state.
     */
    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        // Her slots stay veiled until the lid is mostly open, the player's until
        // the plate has risen far enough.
        boolean eyeShut = lid(CelestialUi.time()) < 0.7;
        boolean plateHidden = shown() < 0.35;
        for (Slot s : f_97732_.f_38839_)
            if (s instanceof RikaInventoryMenu.VeiledSlot v)
                v.veiled = s.f_40218_ instanceof RikaInventory ? eyeShut : plateHidden;

        super.m_88315_(g, mx, my, pt);
        m_280072_(g, mx, my);
    }

    /** No hover tint on her slots, a faint one on the player's. */
    public int getSlotColor(int index) {
        // Chest slots get a fully transparent tint; the player's slots get a translucent one.
        return index < RikaInventory.SIZE ? 0x00000000 : 0x50D8C8C8;
    }

    @Override
    public void m_280273_(GuiGraphics g) {   // the shader space replaces the default background
    }

    /** Full-screen backdrop drawn with the rika_space shader. */
    @Mod.EventBusSubscriber(modid = "jujutsuslop", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Space {
        /**
         * Set by the registration callback; stays null if loading failed, which draw checks.
         */
        private static ShaderInstance shader;

        @SubscribeEvent
        public static void onRegisterShaders(RegisterShadersEvent event) {
            // An IOException is only logged, which leaves shader null, so draw falls back to a
            // gradient.
            try {
                event.registerShader(
                        new ShaderInstance(event.getResourceProvider(),
                                new ResourceLocation("jujutsuslop", "rika_space"), DefaultVertexFormat.f_85817_),
                        s -> shader = s);
            } catch (IOException e) {
                JujutsuSlop.LOGGER.error("[JSlop] rika_space material unavailable: {}", e.getMessage());
            }
        }

        /** Vertex positions go through the current pose; the uvs span 0..1
         *  across the screen. */
        static void draw(GuiGraphics g, int w, int h, double t, double eyeX, double eyeY, double iris,
                         double mx, double my, double lid, double lookA, double lookS, double dilate,
                         double feed, double wake) {
            if (shader == null) {
                g.m_280024_(0, 0, w, h, 0xF0080104, 0xF8020001);   // no shader: plain dark gradient
                return;
            }
            g.m_280262_();
            Matrix4f m = g.m_280168_().m_85850_().m_252922_();
            // Time is wrapped at 4096 before the float cast so that large values do not lose
            // precision.
            shader.m_173356_("iTime").m_5985_((float) (t % 4096));
            shader.m_173356_("iPanel").m_7971_(w, h);
            shader.m_173356_("iEye").m_5889_((float) eyeX, (float) eyeY, (float) iris);
            shader.m_173356_("iMouse").m_7971_((float) mx, (float) my);
            shader.m_173356_("iLid").m_5985_((float) lid);
            shader.m_173356_("iLook").m_5889_((float) lookA, (float) lookS, (float) dilate);
            shader.m_173356_("iFeed").m_5985_((float) feed);
            shader.m_173356_("iWake").m_5985_((float) wake);
            // Depth test and blending are off for the full-screen quad, then restored together
            // with the default shader.
            RenderSystem.setShader(() -> shader);
            RenderSystem.disableDepthTest();
            RenderSystem.disableBlend();
            BufferBuilder b = Tesselator.m_85913_().m_85915_();
            b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
            // The corners go top-left, bottom-left, bottom-right, top-right, each with the uv of
            // its own corner.
            b.m_252986_(m, 0, 0, 0).m_7421_(0, 0).m_5752_();
            b.m_252986_(m, 0, h, 0).m_7421_(0, 1).m_5752_();
            b.m_252986_(m, w, h, 0).m_7421_(1, 1).m_5752_();
            b.m_252986_(m, w, 0, 0).m_7421_(1, 0).m_5752_();
            BufferUploader.m_231202_(b.m_231175_());
            RenderSystem.setShader(GameRenderer::m_172811_);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.enableDepthTest();
        }
    }
}
