/*
 * Draws the guard, spirit and extraction HUD panels, each placed by its own settings record. Every
 * public draw skips work at zero opacity, asks its settings for screen bounds, and wraps one
 * CsmHudArt call between begin and end. All three panels share ActiveAbilityHud.time() as their
 * animation clock. The sample methods push fixed or looping values through the same paths to
 * preview the panels.
 */
package com.obsadex.jujutsuslop.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.obsadex.jujutsuslop.client.csm.CommandFx;
import com.obsadex.jujutsuslop.client.csm.CsmHudArt;
import com.obsadex.jujutsuslop.client.csm.MawFx;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.LivingEntity;

/** CSM guard, spirit, and extraction presentations. */
public final class CsmGuardHud {
    private CsmGuardHud() {}

    public static void draw(GuiGraphics g, int sw, int sh, double seconds,
                            CsmGuardHudSettings settings) {
        // Shorthand that assumes a 10-second duration and 2 defenders.
        draw(g,sw,sh,seconds,10.0,2,settings);
    }

    public static void draw(GuiGraphics g, int sw, int sh, double seconds, double duration,
                            int defenders, CsmGuardHudSettings settings) {
        if (settings.opacity() <= 0) return;
        CsmGuardHudSettings.Bounds box = settings.bounds(sw, sh);
        begin(g, box.x(), box.y(), box.scale(), settings.opacity());
        // Progress sweeps empty -> full as the timer runs toward zero.
        double progress = seconds > 0
                ? Math.max(0.0, Math.min(1.0, 1.0 - seconds / Math.max(0.1, duration))) : 1.0;
        // With seconds=4 and duration=10 the progress is 0.6; at zero seconds or below it is 1.
        // Durations under 0.1 count as 0.1. The last argument marks the timer as still running.
        CsmHudArt.guard(g, ActiveAbilityHud.time(), progress, seconds, defenders, seconds > 0);
        end(g);
    }

    public static void drawSpirit(GuiGraphics g, int sw, int sh, String uuid, String name,
                                  int selected, int total, String ability, int state,
                                  double progress, double seconds, String hint,
                                  String prompt, CsmSpiritHudSettings settings) {
        if (settings.opacity() <= 0) return;
        CsmSpiritHudSettings.Bounds box = settings.bounds(sw, sh);
        begin(g, box.x(), box.y(), box.scale(), settings.opacity());
        // A null uuid draws a sample body picked from three spirit ids; otherwise the live entity
        // with that uuid is drawn.
        LivingEntity body = uuid == null ? CommandFx.sample("cursed_spirit_grade_22",
                "cursed_spirit_grade_14", "cursed_spirit_grade_31") : CommandFx.live(uuid);
        float partial = Minecraft.m_91087_().m_91296_();
        CsmHudArt.spirit(g, ActiveAbilityHud.time(), partial, body, name, MawFx.tone(name),
                selected, total, ability, state, progress, seconds, hint, prompt, settings.opacity());
        end(g);
    }

    public static void drawExtraction(GuiGraphics g, int sw, int sh, double progress,
                                      double seconds, boolean active,
                                      CsmExtractHudSettings settings) {
        if (settings.opacity() <= 0) return;
        CsmExtractHudSettings.Bounds box = settings.bounds(sw, sh);
        begin(g, box.x(), box.y(), box.scale(), settings.opacity());
        CsmHudArt.extraction(g, ActiveAbilityHud.time(), progress, seconds, active);
        end(g);
    }

    public static void drawSpiritSample(GuiGraphics g, int sw, int sh, int state, double t,
                                        CsmSpiritHudSettings settings) {
        // p loops from 0 to 1 every 6 time units. States 0 and 1 show full progress with spirit
        // states 0 and 2, while state 2 animates progress with spirit state 1. At t=9, p is 0.5
        // and seconds left is (1-0.5)*6 = 3.
        double p = (t % 6) / 6.0;
        drawSpirit(g, sw, sh, null, "Rainbow Dragon", 1, 4, "Coil Crush",
                state == 0 ? 0 : state == 1 ? 2 : 1, state == 2 ? p : 1, (1 - p) * 6,
                "", "Hold to choose abilities", settings);
    }

    public static void drawExtractionSample(GuiGraphics g, int sw, int sh, int phase, double t,
                                            CsmExtractHudSettings settings) {
        // Phase 0 freezes progress at 0.60 with 3.2 seconds left. Other phases loop over 8 units,
        // and only phase 1 is drawn as active.
        double p = (t % 8) / 8.0;
        drawExtraction(g, sw, sh, phase == 0 ? .60 : p, (1 - (phase == 0 ? .60 : p)) * 8,
                phase == 1, settings);
    }

    /**
     * Sets the shader colour alpha to the panel opacity and passes the box position and uniform
     * scale to the matrix state from g.m_280168_(). end must follow each call.
     */
    private static void begin(GuiGraphics g, double x, double y, double scale, double opacity) {
        g.m_280262_();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1, 1, 1, (float) opacity);
        g.m_280168_().m_85836_();
        g.m_280168_().m_85837_(x, y, 0);
        g.m_280168_().m_85841_((float) scale, (float) scale, 1);
    }

    /**
     * Closes what begin opened on g.m_280168_() and resets the shader colour to opaque white, so
     * later drawing is not faded.
     */
    private static void end(GuiGraphics g) {
        g.m_280262_();
        g.m_280168_().m_85849_();
        RenderSystem.setShaderColor(1, 1, 1, 1);
    }
}
