/*
 * Renders the selected-technique strip as a GUI overlay drawn above all others. read() gathers
 * capability variables and overlay procedure results into one State. render() decides visibility
 * and tracks when the selected kind and name last changed, so widgets get an age since the change.
 * draw() loads settings, sets opacity and the pose transform, and hands off to HudWidgets.
 * sample() builds fixed preview states.
 */
package com.obsadex.jujutsuslop.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.obsadex.jujutsuslop.client.hud.HudWidgets;

import java.lang.ref.WeakReference;

import net.mcreator.jujutsucraft.init.JujutsucraftModKeyMappings;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.LogicCooldownCombatProcedure;
import net.mcreator.jujutsucraft.procedures.LogicCooldownMagicOnlyProcedure;
import net.mcreator.jujutsucraft.procedures.LogicDoubleCursedTechniqueProcedure;
import net.mcreator.jujutsucraft.procedures.OChangeProcedure;
import net.mcreator.jujutsucraft.procedures.OCoolTimeCombatProcedure;
import net.mcreator.jujutsucraft.procedures.OCoolTimeProcedure;
import net.mcreator.jujutsucraft.procedures.OCoolTimeSelectingProcedure;
import net.mcreator.jujutsucraft.procedures.OCostProcedure;
import net.mcreator.jujutsucraft.procedures.OCursePowerProcedure;
import net.mcreator.jujutsucraft.procedures.OTechniqueNameProcedure;
import net.mcreator.jujutsucraft.procedures.OUseProcedure;
import net.mcreator.jujutsucraft.procedures.OverlayCooldown2Procedure;
import net.mcreator.jujutsucraft.procedures.OverlayCooldown2TimerProcedure;
import net.mcreator.jujutsucraft.procedures.OverlayDomainSkillProcedure;
import net.mcreator.jujutsucraft.procedures.OverlayHaveTechniqueProcedure;
import net.mcreator.jujutsucraft.procedures.OverlayPassiveProcedure;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Selected-technique HUD strip, read from the player's capability state.
 */
public final class ActiveAbilityHud {
    public enum Kind { TECHNIQUE, DOMAIN, PHYSICAL }

    /**
     * Display strings come ready-formatted from the procedures; an empty timer or swap string
     * means there is nothing to show.
     */
    public record State(Kind kind, String name, String energy, String cost, double energyFraction,
                        boolean passive, boolean blocked, String selectedTimer,
                        boolean techniqueBlocked, String techniqueTimer,
                        boolean bodyBlocked, String bodyTimer,
                        String use, String change, String swap) {
        /**
         * Counts as cooling down only when blocked and a selected-cooldown timer string is
         * present.
         */
        public boolean coolingDown() { return blocked && !selectedTimer.isBlank(); }
    }

    /**
     * Last player seen, held weakly so a discarded player object is not kept alive.
     */
    private static WeakReference<Player> owner = new WeakReference<>(null);
    /**
     * Key of the last selection, "kind:name"; a different key restarts the age.
     */
    private static String previous = "";
    /**
     * Time of the last selection change, in seconds from time().
     */
    private static double changed = -10d;
    // Wall-clock reference for the HUD animation time.
    private static final long CLOCK = System.nanoTime();

    /**
     * Seconds elapsed since this class was loaded.
     */
    public static double time() { return (System.nanoTime() - CLOCK) / 1_000_000_000d; }

    public static State read(Player player) {
        JujutsucraftModVariables.PlayerVariables vars = player
                .getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY)
                .orElse(null);
        // Returns null when the player has no capability, and render() then skips the frame.
        if (vars == null) return null;

        // Domain takes priority; otherwise the physical attack flag picks PHYSICAL and anything
        // else is TECHNIQUE.
        Kind kind = OverlayDomainSkillProcedure.execute(player) ? Kind.DOMAIN
                : vars.PhysicalAttack ? Kind.PHYSICAL : Kind.TECHNIQUE;
        return new State(kind, OTechniqueNameProcedure.execute(player),
                OCursePowerProcedure.execute(player), OCostProcedure.execute(player),
                Mth.m_14008_(vars.PlayerCursePower / Math.max(1d, vars.PlayerCursePowerMAX),
                        0d, 1d),
                OverlayPassiveProcedure.execute(player),
                OverlayCooldown2Procedure.execute(player),
                OverlayCooldown2TimerProcedure.execute(player)
                        ? OCoolTimeSelectingProcedure.execute(player) : "",
                LogicCooldownMagicOnlyProcedure.execute(player),
                OCoolTimeProcedure.execute(player),
                LogicCooldownCombatProcedure.execute(player),
                OCoolTimeCombatProcedure.execute(player),
                OUseProcedure.execute(player), OChangeProcedure.execute(player),
                LogicDoubleCursedTechniqueProcedure.execute(player) ? switchHint() : "");
    }

    private static String switchHint() {
        return JujutsucraftModKeyMappings.KEY_SWITCH_CURSED_TECHNIQUE.m_90863_().getString()
                + ": " + Component.m_237115_("jujutsu.overlay.switch").getString();
    }

    public static void render(GuiGraphics g, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        // When the strip cannot show at all, tracking is reset, so the next time it shows is
        // treated as a new selection with age 0.
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_ || mc.f_91074_.m_5833_()
                || !OverlayHaveTechniqueProcedure.execute(mc.f_91074_)) {
            owner.clear(); previous = ""; return;
        }
        // Hidden while any screen is open.
        if (mc.f_91080_ != null) return;
        State state = read(mc.f_91074_);
        if (state == null) return;

        double t = time();
        String selection = state.kind() + ":" + state.name();
        // A different player object, such as one created after a respawn or rejoin, restarts the
        // age even if the selection text matches.
        if (owner.get() != mc.f_91074_) { owner = new WeakReference<>(mc.f_91074_);
            previous = selection; changed = t; }
        else if (!selection.equals(previous)) { previous = selection; changed = t; }
        // age is seconds since the selection last changed.
        draw(g, width, height, state, t, t - changed);
    }

    /**
     * Reads settings from the config on every call.
     */
    public static void draw(GuiGraphics g, int width, int height, State state, double t, double age) {
        draw(g, width, height, state, t, age, AbilityHudSettings.load());
    }

    public static void draw(GuiGraphics g, int width, int height, State state, double t,
                            double age, AbilityHudSettings settings) {
        // Zero opacity draws nothing.
        if (settings.opacity() <= 0d) return;
        AbilityHudSettings.Bounds b = settings.bounds(width, height);
        g.m_280262_();
        // The alpha is the opacity that AbilityHudMaterial and the widgets read from the shader
        // colour.
        RenderSystem.setShaderColor(1f, 1f, 1f, (float) settings.opacity());
        // The push must pair with the pop below, or later GUI draws inherit this translate and
        // scale.
        g.m_280168_().m_85836_();
        g.m_280168_().m_85837_(b.x(), b.y(), 0d);
        g.m_280168_().m_85841_((float) b.scale(), (float) b.scale(), 1f);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        HudWidgets.ability(g, state, t, age);
        g.m_280262_();
        g.m_280168_().m_85849_();
        // Resets the colour so GUI drawn afterwards is not faded.
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableDepthTest();
    }

    /**
     * Fixed preview data; floorMod maps any index onto the three kinds, e.g. -1 gives PHYSICAL and
     * 4 gives DOMAIN.
     */
    public static State sample(int index) {
        Kind k = Kind.values()[Math.floorMod(index, 3)];
        String n = switch (k) { case TECHNIQUE -> "Cursed Technique Lapse: Blue";
            case DOMAIN -> "Unlimited Void"; case PHYSICAL -> "Divergent Fist"; };
        return new State(k, n, "Cursed Energy: 8420", "Cost: " + (k == Kind.DOMAIN ? 1000 : 60),
                0.76d, false, false, "", false, "", false, "", "Z: Use", "R: Change", "");
    }

    private ActiveAbilityHud() {}

    @Mod.EventBusSubscriber(modid = "jujutsuslop", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        /**
         * Registered above all other overlays, so the strip draws over the vanilla HUD.
         */
        @SubscribeEvent public static void hud(RegisterGuiOverlaysEvent event) { event.registerAboveAll("active_ability", (gui, g, p, w, h) -> render(g, w, h)); }
    }
}
