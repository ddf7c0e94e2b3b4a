/*
 * Hooks the head of JJC's Granite Blast procedure. The hook itself does nothing on either side: it
 * returns at once. The builder below traces the beam with a block ray from the caster's eyes. Its
 * reach and width come from the charge counter "cnt6". It then sends the beam data to nearby
 * clients.
 */
package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.network.ModNetwork;
import com.obsadex.jujutsuslop.network.PacketGraniteBlastBeam;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hook on JJC's GraniteBlast procedure. The beam SFX packet sender is kept
 * here but is not currently sent from the hook.
 */
@Pseudo
@Mixin(
        targets = "net.mcreator.jujutsucraft.procedures.GraniteBlastProcedure",
        remap = false
)
public class GraniteBlastMixin {

    @Inject(
            method = "execute",
            at = @At("HEAD"),
            remap = false
    )
    private static void onHead(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        // A null caster returns first, before the level check.
        if (entity == null) return;

        if (world instanceof ServerLevel serverLevel) {
            return;  // SFX packet disabled
        }
    }

    /**
     * The packet carries the eye position, the ray's stopping point, the width, the max-charge
     * flag and the caster's UUID.
     */
    private static void sendBeamPacket(ServerLevel serverLevel, Entity caster) {
        Vec3 start = caster.m_146892_();
        Vec3 look  = caster.m_20154_();
        double cnt6 = caster.getPersistentData().m_128459_("cnt6");
        // A charge counter of 5 or more counts as max charge and doubles the ray length from 100
        // to 200 blocks.
        boolean isMaxCharge = cnt6 >= 5;
        Vec3 end = start.m_82549_(look.m_82490_(isMaxCharge ? 200 : 100));
        BlockHitResult hit = serverLevel.m_45547_(new ClipContext(
                start, end,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                caster
        ));
        // On a miss the hit location is the ray end, so the beam still has a defined end point.
        Vec3 hitPos = hit.m_82450_();

        // Width grows with charge only at max charge, for example 0.5 + 5 × 0.2 = 1.5 at cnt6 = 5;
        // below max it stays 0.5.
        float width = isMaxCharge ? 0.5f + (float) cnt6 * 0.2f : 0.5f;

        PacketGraniteBlastBeam packet = new PacketGraniteBlastBeam(
                start.f_82479_,  start.f_82480_,  start.f_82481_,
                hitPos.f_82479_, hitPos.f_82480_, hitPos.f_82481_,
                width,
                isMaxCharge,
                caster.m_20148_()
        );

        // Clients within 128 blocks of the eye position in the same dimension receive the packet.
        ModNetwork.CHANNEL.send(
                PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(
                        start.f_82479_, start.f_82480_, start.f_82481_,
                        128, serverLevel.m_46472_())),
                packet
        );
    }

    /**
     * Builds the same 128-block, same-dimension target around a given eye position.
     */
    private static PacketDistributor.TargetPoint eyeTargetPoint(Vec3 eye, ServerLevel serverLevel) {
        return new PacketDistributor.TargetPoint(eye.f_82479_, eye.f_82480_, eye.f_82481_, 128, serverLevel.m_46472_());
    }
}
