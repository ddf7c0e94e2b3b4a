/*
 * Handles dodging on the client side. A key press reads the movement keys, and start() predicts a
 * dash locally, spends a charge and sends a request. receive() reconciles server snapshots into
 * MOTIONS, keyed by player UUID, for the local player and for remote players. Each client tick
 * advances clock, which every Motion.age is measured against; it also handles key presses, prunes
 * old motions and resets on a dimension change. travel() moves the local player one step per call,
 * and settle() caps speed when a dash ends. hud() and drawWidget() draw the charge widget from the
 * same static state, and the clone and logout events reset it.
 */
package com.obsadex.jujutsuslop.client.defense;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.systems.RenderSystem;
import com.obsadex.jujutsuslop.client.DodgeHudSettings;
import com.obsadex.jujutsuslop.client.hud.HudWidgets;
import com.obsadex.jujutsuslop.client.projection.SuiteClient;
import com.obsadex.jujutsuslop.defense.DodgeRules;
import com.obsadex.jujutsuslop.defense.DodgeSystem;
import com.obsadex.jujutsuslop.network.ModNetwork;
import com.obsadex.jujutsuslop.network.PacketDodgeInvestment;
import com.obsadex.jujutsuslop.network.PacketDodgeRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "jujutsuslop", value = Dist.CLIENT)
public final class DodgeClient {
    // Default binding: left alt
    public static final KeyMapping KEY = new KeyMapping("key.jujutsuslop.dodge", KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, 342, "key.categories.jujutsuslop.defense");
    /**
     * Holds a copy of the last accepted local snapshot; ranks() and frameTier() read from it.
     */
    public static CompoundTag snapshot = new CompoundTag();
    /**
     * Cleared on a dimension change, on clone and on logout.
     */
    public static final Map<UUID, Motion> MOTIONS = new HashMap<>();
    /**
     * Counts client ticks that run while a world and player exist and the game is not paused.
     * Start times, recharge deadlines and the HUD flashes all use this unit.
     */
    public static long clock;
    /**
     * sequence starts at -1, so the first request gets 0. charges is kept within 0..2.
     * rechargeTotal is at least 1 because hud() divides by it.
     */
    private static int sequence = -1, charges = 2, rechargeTotal = 80;
    private static long rechargeAt;
    /**
     * loaded stays false until a local snapshot arrives after joining or changing dimension;
     * start() and hud() refuse to run until then.
     */
    private static boolean airUsed, loaded;
    private static ResourceLocation dimension;
    /**
     * Starting at -1000 keeps both HUD flashes at zero until a charge is actually spent or
     * restored.
     */
    private static double spentAt = -1000, restoredAt = -1000;

    /**
     * serial holds the server's serial, or the negated request sequence while the motion is only
     * predicted. steps counts the travel steps already applied.
     */
    public static final class Motion {
        public long start;
        public int sequence, serial, steps;
        public float yaw;
        public Vec3 direction;
        public DodgeMotion.Direction clip;
        public DodgeRules.Stats stats;
        public boolean blocked, stopped;
        public int frameTier;
        /**
         * Fractional ticks since start. For example, start 100, clock 103 and p 0.5 give 3.5.
         */
        public float age(float p) { return DodgeClient.clock - start + p; }
    }

    public static Motion motion(UUID id) { return MOTIONS.get(id); }
    public static boolean active() {
        Minecraft mc = Minecraft.m_91087_();
        Motion m = mc.f_91074_ == null ? null : motion(mc.f_91074_.m_20148_());
        return m != null && !m.stopped && m.age(0) < m.stats.actionTicks();
    }
    public static int frameTier() { return snapshot.m_128451_("frameTier"); }
    /**
     * Returns a copy of the ranks if they are valid for the stored capacity, and otherwise four
     * zero ranks.
     */
    public static int[] ranks() { int[] r = snapshot.m_128465_("ranks");return DodgeRules.valid(r, snapshot.m_128451_("capacity"))?r.clone():new int[4]; }

    public static void receive(CompoundTag n) {
        Minecraft mc = Minecraft.m_91087_();
        // Snapshots without a player id, or from another dimension than the current world, are
        // dropped.
        if (n == null || mc.f_91073_ == null || mc.f_91074_ == null || !n.m_128403_("player") || !n.m_128461_("dimension").equals(mc.f_91073_.m_46472_().m_135782_().toString())) return;
        UUID id = n.m_128342_("player");
        boolean local = id.equals(mc.f_91074_.m_20148_());
        Motion old = MOTIONS.get(id);
        // Ignore snapshots acknowledging an older local request
        if (local&&n.m_128451_("ack")<sequence) return;
        if (local) {
            // A rise in charges after loading sets restoredAt, which starts the HUD restore flash.
            // rechargeAt is rebuilt from the remaining ticks: remaining 30 at clock 500 gives 530.
            int next=Mth.m_14045_(n.m_128451_("charges"),0,2);if(loaded&&next>charges)restoredAt=clock;snapshot=n.m_6426_();loaded=true;charges=next;airUsed=n.m_128471_("airUsed");rechargeAt=clock+n.m_128451_("remaining");rechargeTotal=Math.max(1,n.m_128451_("rechargeTotal"));
            // If the server rejects the current request, the predicted motion is stopped and
            // blocked, speed is capped, and no motion is created.
            if (!n.m_128471_("accepted") && n.m_128451_("seq") == sequence) { if (old != null) { old.stopped = true; old.blocked = true; settle(mc.f_91074_); } return; }
        }
        int age = n.m_128451_("age"), duration = n.m_128451_("duration");
        // A snapshot whose age reaches duration+8 describes a finished dodge (duration 12 and age
        // 20 qualifies). It only ends an existing motion with a different serial and never creates
        // one.
        if (age >= duration + 8) { if (old != null && old.serial != n.m_128451_("serial")) { old.stopped = true; old.blocked = true; if (local) settle(mc.f_91074_); } return; }
        // A motion that matches by local ack or by serial keeps its own progress and only adopts
        // the server serial, so the prediction is not restarted.
        if (old != null && ((local && old.sequence == n.m_128451_("ack")) || old.serial == n.m_128451_("serial"))) { old.serial = n.m_128451_("serial"); return; }
        // Back-dating start by age makes age(0) equal the server's age.
        Motion m = new Motion(); m.start = clock - age; m.sequence = n.m_128451_("ack"); m.serial = n.m_128451_("serial"); m.yaw = n.m_128457_("yaw");
        // The direction index is clamped to 0..7 before indexing.
        m.direction = new Vec3(n.m_128459_("x"), 0, n.m_128459_("z")); m.clip = DodgeMotion.Direction.values()[Mth.m_14045_(n.m_128451_("direction"), 0, 7)];
        m.stats = new DodgeRules.Stats(n.m_128451_("recharge"), n.m_128459_("distance"), duration, n.m_128451_("immunity"), n.m_128459_("pace"));
        // Local steps resume from the server age so travel continues at that point; remote motions
        // count from 0.
        m.steps = local ? age : 0; m.frameTier = n.m_128451_("frameTier"); MOTIONS.put(id, m);
    }

    /**
     * forward and strafe are each -1, 0 or 1. Returns false, and changes nothing, when a screen is
     * open, no snapshot is loaded, no charge is left, the guard is broken, a dodge is active, the
     * system disallows it, an air dodge is already used while airborne, or suite speed is active.
     */
    public static boolean start(int forward, int strafe) {
        Minecraft mc = Minecraft.m_91087_(); LocalPlayer p = mc.f_91074_;
        if (p == null || mc.f_91080_ != null || !loaded || charges <= 0 || GuardClient.broken() || active() || !DodgeSystem.allowedFrom(p) || (!p.m_20096_() && airUsed) || SuiteClient.speedActive()) return false;
        // The negated sequence marks this as a prediction until a snapshot matches it by ack.
        Motion m = new Motion(); m.start = clock; m.sequence = ++sequence; m.serial = -sequence; m.yaw = p.m_146908_();
        m.direction = DodgeSystem.vector(forward, strafe, m.yaw); m.clip = DodgeMotion.Direction.values()[DodgeSystem.directionIndex(forward, strafe)];
        m.stats = DodgeRules.stats(ranks(), frameTier()); m.frameTier = frameTier(); MOTIONS.put(p.m_20148_(), m);
        p.getPersistentData().m_128473_("PRESS_S");airUsed = !p.m_20096_();
        // The recharge timer starts only when spending from two charges; spending the second
        // charge leaves the running timer alone.
        if (charges == 2) { rechargeTotal = m.stats.recharge(); rechargeAt = clock + rechargeTotal; } charges--;spentAt=clock;
        // The request carries sequence so that later snapshots can acknowledge it.
        ModNetwork.CHANNEL.sendToServer(new PacketDodgeRequest(sequence, forward, strafe, m.yaw)); return true;
    }

    @SubscribeEvent public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.START) return;
        // When the game is paused, clock stops and nothing else runs.
        Minecraft mc = Minecraft.m_91087_();if(mc.f_91073_==null||mc.f_91074_==null)return;if(mc.m_91104_())return;
        // dimension starts null, so this also runs on the first tick. loaded then waits for a
        // fresh snapshot.
        clock++;ResourceLocation current=mc.f_91073_.m_46472_().m_135782_();if(!current.equals(dimension)){dimension=current;MOTIONS.clear();loaded=false;ModNetwork.CHANNEL.sendToServer(new PacketDodgeInvestment(0,0,0,0));}
        if(mc.f_91074_.m_20096_())airUsed=false;
        // Drains every queued press; presses made while a screen is open are consumed without
        // dodging. Opposite keys cancel: holding both forward and back gives f = 0.
        while(DodgeClient.KEY.m_90859_())if(mc.f_91080_==null){
            int f=(mc.f_91066_.f_92085_.m_90857_()?1:0)-(mc.f_91066_.f_92087_.m_90857_()?1:0),s=(mc.f_91066_.f_92086_.m_90857_()?1:0)-(mc.f_91066_.f_92088_.m_90857_()?1:0);start(f,s);}
        // A motion is pruned once its age exceeds max(travel+10, actionTicks+2); travel 10 and
        // actionTicks 14 prune after age 20. A dead local player loses its motion. An active
        // motion that becomes disallowed is stopped and its speed capped.
        MOTIONS.entrySet().removeIf(e->e.getValue().age(0)>Math.max(e.getValue().stats.travel()+10,e.getValue().stats.actionTicks()+2));if(!mc.f_91074_.m_6084_()){MOTIONS.remove(mc.f_91074_.m_20148_());return;}if(active()&&!DodgeSystem.allowedFrom(mc.f_91074_)){Motion m=motion(mc.f_91074_.m_20148_());m.stopped=true;settle(mc.f_91074_);}
    }

    /**
     * Returns true only after applying one dodge step. It returns false when there is no live
     * motion, the steps are used up, or dodging is no longer allowed.
     */
    public static boolean travel(LocalPlayer p) {
        Motion m = motion(p.m_20148_()); if (m == null || m.stopped) return false;
        if (m.steps >= m.stats.travel()) return false;
        if (!DodgeSystem.allowedFrom(p)) { m.stopped = true; settle(p); return false; } if (!p.m_20096_()) airUsed=true;
        // Speed for this step comes from DodgeRules.step at the current step index, and is zero
        // once blocked. The vertical velocity y is kept.
        double speed = m.blocked ? 0 : DodgeRules.step(m.stats, m.steps); m.steps++; double y = p.m_20184_().f_82480_;
        Vec3 desired = m.direction.m_82490_(speed).m_82520_(0, y, 0); Vec3 before = p.m_20182_(); p.m_20256_(desired); p.m_6478_(MoverType.SELF, desired);
        // Marks the motion blocked on a horizontal collision or a short move. Speed 0.6 with 0.5
        // actually moved gives 0.535 < 0.6, so it blocks, and blocked stays set for the rest of
        // the dash.
        Vec3 actual = p.m_20182_().m_82546_(before); if (p.f_19862_ || actual.m_165924_() + 0.035 < speed) m.blocked = true;
        // Apply vanilla-like vertical physics since the normal travel step is skipped
        double next=y;MobEffectInstance levitation=p.m_21124_(MobEffects.f_19620_);if(levitation!=null){double target=0.05*(levitation.m_19564_()+1);next+=(target-next)*0.2;}
        else if(!p.m_20068_()){boolean falling=p.m_21023_(MobEffects.f_19591_)&&next<=0;if(falling)p.m_183634_();next-=falling?0.01:0.08;}
        // After the vertical physics, a vertical collision zeroes upward velocity and otherwise
        // sets it to -0.08.
        if(p.f_19863_)next=y>0?0:-0.08;
        // Horizontal velocity keeps 0.91 of the step, or zero if blocked; vertical velocity gets
        // 0.98 drag.
        p.m_20334_(m.blocked?0:desired.f_82479_*0.91,next*0.98,m.blocked?0:desired.f_82481_*0.91);
        if (m.steps >= m.stats.travel()) settle(p);
        // Above 0.05 speed, two dust puffs are placed 0.24 to each side of the path, along (dz,
        // -dx) perpendicular to direction.
        p.f_267362_.m_267771_(0.0F); if (speed > 0.05) { DustParticleOptions dust = new DustParticleOptions(new Vector3f(0.65f, 0.6f, 0.85f), 0.6f);
            for (int i=0;i<2;i++) p.m_9236_().m_7106_(dust, p.m_20185_()+m.direction.f_82481_*(i==0?0.24:-0.24), p.m_20186_()+0.15, p.m_20189_()-m.direction.f_82479_*(i==0?0.24:-0.24), 0, 0.015, 0); }
        return true;
    }

    // Caps horizontal velocity to roughly walking speed when a dodge ends
    private static void settle(LocalPlayer p) { Vec3 v = p.m_20184_(); double h = v.m_165924_(), limit = Math.min(0.45, Math.max(0.18, p.m_6113_()*2.0F)); if (h > limit) p.m_20334_(v.f_82479_*limit/h, v.f_82480_, v.f_82481_*limit/h); }

    /**
     * While a dodge is active, both movement impulses are zeroed and the second flag is cleared
     * every event. The first flag is cleared only once age is above zero.
     */
    @SubscribeEvent public static void movement(MovementInputUpdateEvent event) {
        if (!active()) return; Input in = event.getInput(); in.f_108567_ = 0; in.f_108566_ = 0; Motion m = motion(event.getEntity().m_20148_()); if (m != null && m.age(0) > 0) in.f_108572_ = false; in.f_108573_ = false;
    }
    /**
     * Forces a reload but keeps charges, clock and sequence.
     */
    @SubscribeEvent public static void clone(ClientPlayerNetworkEvent.Clone event) { MOTIONS.clear(); loaded=false; dimension=null; }
    /**
     * Restores every static field to its starting value, except rechargeTotal and rechargeAt.
     */
    @SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut event) { snapshot = new CompoundTag(); MOTIONS.clear(); clock = 0; sequence = -1; loaded=false; dimension=null; charges=2; airUsed=false; spentAt=-1000; restoredAt=-1000; }

    public static void hud(GuiGraphics g, float partial) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_ || mc.f_91080_ != null || !loaded||mc.f_91074_.m_5833_()) return;
        String key = DodgeClient.KEY.m_90863_().getString();
        String status = airUsed&&!mc.f_91074_.m_20096_() ? "Land to dodge" : key + " / Dodge";
        // Full when both charges are ready, and otherwise 1 minus the remaining share. With total
        // 80 and 20 ticks left, the fraction is 0.75.
        float fraction=charges==2?1:1-Mth.m_14036_((rechargeAt-clock-partial)/rechargeTotal,0,1);
        // time is in seconds. The spend flash fades over 8 ticks and the restore flash over 12.
        drawWidget(g, g.m_280182_(), g.m_280206_(), charges, fraction, (clock + partial) / 20.0, Math.max(0, 1 - (clock + partial - spentAt) / 8), Math.max(0, 1 - (clock + partial - restoredAt) / 12), status, DodgeHudSettings.load());
    }

    /**
     * Takes all values as arguments, so it draws whatever state it is given; only the recovery and
     * guard checks read live state.
     */
    public static void drawWidget(GuiGraphics g, int sw, int sh, int charges, double fraction, double time, double spend, double restored, String hint, DodgeHudSettings settings) {
        if (settings.opacity() <= 0) return;
        Minecraft mc = Minecraft.m_91087_();
        // Moves and scales to the configured bounds, and applies opacity through the shader
        // colour.
        DodgeHudSettings.Bounds b = settings.bounds(sw, sh); int w = 124; g.m_280262_(); RenderSystem.setShaderColor(1, 1, 1, (float) settings.opacity());
        g.m_280168_().m_85836_(); g.m_280168_().m_85837_(b.x(), b.y(), 0); g.m_280168_().m_85841_((float) b.scale(), (float) b.scale(), 1); RenderSystem.enableBlend(); RenderSystem.defaultBlendFunc();
        boolean recovering = mc.f_91080_ == null && active(), guardBroken = mc.f_91080_ == null && GuardClient.broken();
        boolean recharging = charges <= 0 || hint.equals("Land to dodge") || recovering || guardBroken;
        // Status priority: no charges, then the landing hint, then guard broken, then recovery,
        // then ready.
        String status = charges <= 0 ? "RECHARGING" : hint.equals("Land to dodge") ? "LAND TO RESET" : guardBroken ? "GUARD BROKEN" : recovering ? "RECOVERY" : charges + " / 2 READY";
        HudWidgets.dodge(g, charges, fraction, status, hint, time, recharging, spend, restored);
        // Restores the pose stack, shader colour, blend function and depth test for later
        // overlays.
        g.m_280262_(); g.m_280168_().m_85849_(); RenderSystem.setShaderColor(1,1,1,1); RenderSystem.defaultBlendFunc();RenderSystem.enableDepthTest();
    }

    /**
     * Registered on the mod event bus, where key mappings and overlays are registered.
     */
    @Mod.EventBusSubscriber(modid="jujutsuslop",value=Dist.CLIENT,bus=Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        @SubscribeEvent public static void keys(RegisterKeyMappingsEvent event) { event.register(DodgeClient.KEY); }
        @SubscribeEvent public static void hud(RegisterGuiOverlaysEvent event) { event.registerAboveAll("dodge",(gui,g,p,w,h)->DodgeClient.hud(g,p)); }
    }
}
