package com.obsadex.jujutsuslop.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.obsadex.jujutsuslop.network.ModNetwork;
import com.obsadex.jujutsuslop.network.PacketPureLove;
import com.obsadex.jujutsuslop.rika.PureLoveControl;

import java.util.UUID;

import net.mcreator.jujutsucraft.entity.PureLoveCannonEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModAttributes;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hooks the Pure Love Cannon's AI ({@code AIPureLoveCannonProcedure}): after each run it sends a
 * {@link PacketPureLove} for the charge start, the launch and the blast, once each per cannon, and it
 * suppresses the particles the procedure would draw itself.
 */
@Mixin(targets = "net.mcreator.jujutsucraft.procedures.AIPureLoveCannonProcedure", remap = false)
public class PureLoveCannonMixin {

    /** One-shot flags in persistent data, so each event is sent only once per cannon. */
    private static final String STARTED = "jslop_pl_start";
    /**
     * Set the moment the cannon is seen moving, so later runs while it keeps moving do not resend
     * the launch.
     */
    private static final String RELEASED = "jslop_pl_release";
    private static final String EXPLODED = "jslop_pl_blast";

    /**
     * RETURN: sends each beam event at most once. The stock particle output of this run has already
     * been dropped by the wrappers below.
     */
    @Inject(method = "execute", at = @At("RETURN"))
    private static void jslop$announce(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        // Re-apply our aim control after the stock AI has run.
        if (entity instanceof PureLoveCannonEntity aimedCannon) PureLoveControl.aim(aimedCannon);

        // Aim control runs for any cannon, but the packets below only go out from a server level.
        if (!(entity instanceof PureLoveCannonEntity cannon) || !(world instanceof ServerLevel level)) return;
        CompoundTag pd = cannon.getPersistentData();
        boolean moving = cannon.m_20088_().m_135370_(PureLoveCannonEntity.DATA_move);
        double s = scale(cannon);
        // Events start at mid-height of the cannon, not at its feet position.
        Vec3 body = cannon.m_20182_().m_82520_(0, cannon.m_20206_() * 0.5, 0);

        // 1) Charge start: sent on the first run, with the owner's entity id when OWNER_UUID resolves.
        if (!pd.m_128471_(STARTED)) {
            // The flag is set before the send, so an owner lookup failure still never repeats the
            // charge event.
            pd.m_128379_(STARTED, true);
            int ownerId = -1;
            try {
                // A missing or malformed OWNER_UUID makes fromString throw, and the owner id then
                // stays -1.
                var owner = level.m_8791_(UUID.fromString(pd.m_128461_("OWNER_UUID")));
                if (owner != null) ownerId = owner.m_19879_();
            } catch (IllegalArgumentException ignored) {}
            ModNetwork.CHANNEL.send(PacketDistributor.NEAR.with(() -> aoi(level, body)),
                    new PacketPureLove((byte) 0, cannon.m_19879_(), ownerId, body, cannon.m_20154_(), (float) s));
        }

        // 2) Launch: once the cannon moves. Direction from the stored *_power, else the look angle.
        if (moving && !pd.m_128471_(RELEASED)) {
            pd.m_128379_(RELEASED, true);
            Vec3 dir = new Vec3(pd.m_128459_("x_power"), pd.m_128459_("y_power"), pd.m_128459_("z_power"));
            // A near-zero power vector cannot be normalised, so the look direction is used
            // instead.
            dir = dir.m_82556_() > 1.0E-6 ? dir.m_82541_() : cannon.m_20154_();
            ModNetwork.CHANNEL.send(PacketDistributor.NEAR.with(() -> aoi(level, body)),
                    new PacketPureLove((byte) 1, cannon.m_19879_(), -1, body, dir, (float) s));
        }

        // 3) Blast: while moving and cnt2 >= 1, centred on the stored x/y/z_pos.
        if (moving && pd.m_128459_("cnt2") >= 1.0 && !pd.m_128471_(EXPLODED)) {
            // The blast needs both moving and cnt2 >= 1; cnt2 below 1 keeps waiting on later runs.
            pd.m_128379_(EXPLODED, true);
            // The stored position is lifted by half the cannon's height, matching the body point
            // used for the other events.
            Vec3 blast = new Vec3(pd.m_128459_("x_pos"), pd.m_128459_("y_pos"), pd.m_128459_("z_pos")).m_82520_(0, cannon.m_20206_() * 0.5, 0);
            ModNetwork.CHANNEL.send(PacketDistributor.NEAR.with(() -> aoi(level, blast)),
                    new PacketPureLove((byte) 2, cannon.m_19879_(), -1, blast, Vec3.f_82478_, (float) s));
        }
    }

    /** Drops every particle the AI sends through {@code sendParticles}; the beam packets replace them. */
    @WrapOperation(method = "execute",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/server/level/ServerLevel;sendParticles(Lnet/minecraft/core/particles/ParticleOptions;DDDIDDDD)I", remap = true))
    private static int jslop$noStockParticles(ServerLevel level, ParticleOptions type, double x, double y, double z,
                                              int count, double dx, double dy, double dz, double speed, Operation<Integer> original) {
        // The original call is never made, so these particles are never sent; 0 is returned as the
        // sent count.
        return 0;
    }

    /** Drops the {@code particle} commands the AI runs; all other commands still execute. */
    @WrapOperation(method = "execute",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/commands/Commands;performPrefixedCommand(Lnet/minecraft/commands/CommandSourceStack;Ljava/lang/String;)I", remap = true))
    private static int jslop$noStockBurst(Commands commands, CommandSourceStack source,
                                          String command, Operation<Integer> original) {
        // The trailing space matches only the particle command itself, not other commands that
        // share the prefix.
        if (command.startsWith("particle ")) return 0;
        return original.call(commands, source, command);
    }

    /** Beam scale from the SIZE attribute (4.0 -&gt; 1.0, 4.0 assumed when missing), clamped to [0.4, 3.0]. */
    private static float scale(PureLoveCannonEntity cannon) {
        AttributeInstance sizeAttribute = cannon.m_21051_(JujutsucraftModAttributes.SIZE.get());
        // Size 8.0 gives 2.0, while 20.0 would give 5.0 and is clamped to 3.0.
        double size = sizeAttribute != null ? sizeAttribute.m_22135_() : 4.0;
        return (float) Math.max(0.4, Math.min(3.0, size / 4.0));
    }

    /** Radius around the event point that beam packets are sent to. */
    private static final double RENDER_RANGE = 192.0;

    private static PacketDistributor.TargetPoint aoi(ServerLevel level, Vec3 at) {
        // Packets reach only players in the same dimension within RENDER_RANGE of the point.
        return new PacketDistributor.TargetPoint(at.f_82479_, at.f_82480_, at.f_82481_, RENDER_RANGE, level.m_46472_());
    }
}
