/*
 * Handles two server-side jobs for Pure Love. Every living tick, clearFinishedPose resets a Rika's
 * pure_love animation to "empty" once she is dead or her skill is neither 12 nor 13. aim() follows
 * the OWNER_UUID chain from cannon to Rika to player caster, then points the cannon's stored power
 * and rotation at UzumakiAim.target. Once the cannon's DATA_move is set it locks the aim, and
 * later calls do nothing.
 */
package com.obsadex.jujutsuslop.rika;

import com.obsadex.jujutsuslop.csm.UzumakiAim;

import java.util.UUID;

import net.mcreator.jujutsucraft.entity.PureLoveCannonEntity;
import net.mcreator.jujutsucraft.entity.Rika2Entity;
import net.mcreator.jujutsucraft.entity.RikaEntity;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Steers a Rika-owned Pure Love cannon toward its caster's aim and clears
 * Rika's Pure Love pose once the skill is no longer running.
 */
@Mod.EventBusSubscriber(modid = "jujutsuslop")
public final class PureLoveControl {
    @SubscribeEvent
    public static void tick(LivingEvent.LivingTickEvent event) {
        clearFinishedPose(event.getEntity());
    }

    /**
     * Resets a lingering Pure Love animation on Rika unless she is alive and
     * still in skill 12 or 13.
     */
    public static void clearFinishedPose(Entity entity) {
        // Only the two Rika types, and only when the level's m_5776_() check is false.
        if (!(entity instanceof RikaEntity) && !(entity instanceof Rika2Entity)
            || entity.m_9236_().m_5776_()) return;
        double skill = entity.getPersistentData().m_128459_("skill");
        // A missing skill reads as 0, which counts as finished.
        if (entity.m_6084_() && (skill == 12 || skill == 13)) return;
        // The reset happens if either the local animation field or the synced animation names
        // pure_love.
        if (entity instanceof RikaEntity rika
            && ("pure_love".equals(rika.animationprocedure)
                || "pure_love".equals(rika.getSyncedAnimation()))) {
            rika.setAnimation("empty");
        }
        if (entity instanceof Rika2Entity rika
            && ("pure_love".equals(rika.animationprocedure)
                || "pure_love".equals(rika.getSyncedAnimation()))) {
            rika.setAnimation("empty");
        }
    }

    private PureLoveControl() {
    }

    /**
     * A missing or malformed OWNER_UUID makes UUID.fromString throw IllegalArgumentException,
     * which yields null here.
     */
    private static Entity owner(ServerLevel level, Entity entity) {
        try {
            return level.m_8791_(UUID.fromString(entity.getPersistentData().m_128461_("OWNER_UUID")));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    public static void aim(PureLoveCannonEntity cannon) {
        if (!(cannon.m_9236_() instanceof ServerLevel level)) return;
        CompoundTag cannonData = cannon.getPersistentData();
        if (cannonData.m_128471_("jslop_pure_love_aim_locked")) return;
        Entity rika = owner(level, cannon);
        if (!(rika instanceof RikaEntity) && !(rika instanceof Rika2Entity)) return;
        Entity caster = owner(level, rika);
        if (!(caster instanceof Player) || !caster.m_6084_()) return;

        // Aims from the cannon's vertical middle: its position raised by half its height.
        Vec3 center = cannon.m_20182_().m_82520_(0.0D, cannon.m_20206_() * 0.5D, 0.0D);
        Vec3 direction = UzumakiAim.target(caster, cannon).m_82546_(center).m_82541_();
        // A target at the centre gives a zero-length direction, so the caster's look vector is
        // used instead.
        if (direction.m_82556_() < 1.0E-8D) direction = caster.m_20154_();
        // Each power is the unit direction times 3, so aiming along +z gives z_power 3 with x and
        // y at 0.
        cannonData.m_128347_("x_power", direction.f_82479_ * 3.0D);
        cannonData.m_128347_("y_power", direction.f_82480_ * 3.0D);
        cannonData.m_128347_("z_power", direction.f_82481_ * 3.0D);
        // Yaw is atan2(-x, z) in degrees, e.g. direction (1,0,0) gives -90, and pitch is -asin(y),
        // so straight up gives -90.
        cannon.m_146922_((float) Math.toDegrees(Math.atan2(-direction.f_82479_, direction.f_82481_)));
        cannon.m_146926_((float) -Math.toDegrees(Math.asin(direction.f_82480_)));
        // The lock is set only once the cannon is moving, so before that it keeps tracking every
        // call.
        if (cannon.m_20088_().m_135370_(PureLoveCannonEntity.DATA_move)) {
            cannonData.m_128379_("jslop_pure_love_aim_locked", true);
        }
    }
}
