package com.obsadex.jujutsuslop.client.remnant;

import com.obsadex.jujutsuslop.ModParticles;
import com.obsadex.jujutsuslop.item.CursedRemnantArmItem;
import com.obsadex.jujutsuslop.item.CursedRemnantItem;
import com.obsadex.jujutsuslop.remnant.CursedRemnants;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Remnants and remnant arms lying on the ground or held in a hand drift a faint spark of their
 * remnant's colour. Purely cosmetic, client-side, and bounded to what is near the camera.
 */
@Mod.EventBusSubscriber(modid = "jujutsuslop", value = Dist.CLIENT)
public final class RemnantFx {
    private RemnantFx() {}

    private static final int ARM_COLOR = 0x9A0A24;
    /**
     * 1024 squared is 32 blocks from the eye.
     */
    private static final double RANGE = 1024.0;   // squared distance

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        // Runs once per tick at the END phase. It does nothing without a world or player, or while
        // the game is paused.
        if (event.phase != TickEvent.Phase.END || mc.f_91073_ == null || mc.f_91074_ == null || mc.m_91104_()) return;

        Vec3 eye = mc.f_91074_.m_146892_();
        for (Entity entity : mc.f_91073_.m_104735_()) {
            if (entity.m_20238_(eye) > RANGE) continue;
            if (entity instanceof ItemEntity drop) {
                int color = color(drop.m_32055_());
                UUID claimant = CursedRemnants.claimant(drop.m_32055_());
                // only unclaimed drops, or ones claimed by this player, spark
                if (color >= 0 && (claimant == null || claimant.equals(mc.f_91074_.m_20148_()))) {
                    boolean arm = drop.m_32055_().m_41720_() instanceof CursedRemnantArmItem;
                    // follow the item's render bob so the motes stay on the stack
                    float bob = (float) Math.sin((drop.m_32059_() + mc.m_91296_()) / 10.0F + drop.f_31983_) * 0.1F + 0.1F;
                    // Loose arms spark on about 10% of ticks and other remnants on 30%. Arms
                    // spread wider (0.28 vs 0.2).
                    if (mc.f_91073_.f_46441_.m_188501_() < (arm ? 0.10F : 0.30F))
                        mote(drop.m_20182_().m_82520_(0, bob + 0.3, 0), arm ? 0.28 : 0.2, color);
                }
            } else if (entity instanceof LivingEntity living && (living != mc.f_91074_ || !mc.f_91066_.m_92176_().m_90612_())) {
                for (InteractionHand hand : InteractionHand.values()) {
                    int color = color(living.m_21120_(hand));
                    // a held remnant sparks on about one tick in five
                    if (color < 0 || mc.f_91073_.f_46441_.m_188501_() > 0.20F) continue;
                    mote(hand(living, hand), 0.18, color);
                }
            }
        }
    }

    /** Roughly where an item held in the given hand sits, from the entity's body facing and height. */
    private static Vec3 hand(LivingEntity living, InteractionHand hand) {
        HumanoidArm arm = hand == InteractionHand.MAIN_HAND
                ? living.m_5737_() : living.m_5737_().m_20828_();
        // Degrees to radians.
        float facing = living.f_20883_ * 0.017453292F;
        // The sign flips which side of the body the offset lands on.
        double side = arm == HumanoidArm.RIGHT ? -1.0 : 1.0;   // facing +z: right hand is at -x
        Vec3 forward = new Vec3(-Math.sin(facing), 0, Math.cos(facing));
        Vec3 right = new Vec3(Math.cos(facing), 0, Math.sin(facing));
        return living.m_20182_()
                .m_82549_(forward.m_82490_(0.35))                  // a touch in front
                .m_82549_(right.m_82490_(side * 0.38))             // out to the side, where the hand is
                .m_82520_(0, living.m_20206_() * 0.42, 0);        // hand height, a little below the eyes
    }

    /** The remnant colour to spark in, or -1 for items that don't spark. */
    private static int color(ItemStack stack) {
        if (stack.m_41720_() instanceof CursedRemnantItem item) return item.remnant.glow;
        if (stack.m_41720_() instanceof CursedRemnantArmItem) return ARM_COLOR;
        return -1;
    }

    private static void mote(Vec3 at, double spread, int color) {
        Minecraft mc = Minecraft.m_91087_();
        RandomSource random = mc.f_91073_.f_46441_;
        // x and z scatter ±spread, y only ±spread/2. With spread 0.2 that is ±0.2 across and ±0.1
        // up.
        double x = at.f_82479_ + (random.m_188500_() - 0.5) * spread * 2;
        double y = at.f_82480_ + (random.m_188500_() - 0.5) * spread;
        double z = at.f_82481_ + (random.m_188500_() - 0.5) * spread * 2;
        Particle particle = mc.f_91061_.m_107370_(
                ModParticles.CURSED_MOTE.get(), x, y, z,
                (random.m_188500_() - 0.5) * 0.01, 0.012 + random.m_188500_() * 0.02, (random.m_188500_() - 0.5) * 0.01);
        // The particle engine may return null, for example when particles are limited, so there is
        // nothing to tint.
        if (particle == null) return;
        // some motes are blended toward white per particle, so a cloud of one remnant glitters
        // instead of reading as a flat sheet
        float hot = random.m_188501_() < 0.30F ? 0.45F : 0F;   // blend toward white
        float r = ((color >> 16) & 0xFF) / 255F;
        float gr = ((color >> 8) & 0xFF) / 255F;
        float b = (color & 0xFF) / 255F;
        // Each channel moves 45% of the way to 1. Red 0x9A (≈0.604) becomes 0.604 + 0.396 × 0.45 ≈
        // 0.782.
        particle.m_107253_(r + (1F - r) * hot, gr + (1F - gr) * hot, b + (1F - b) * hot);
    }
}
