/*
 * Beam data: two endpoints as six doubles, a width, a max-charge flag and the caster UUID. On the
 * client's main thread the handler builds the start and end Vec3s and adds a beam through
 * BeamCylinderHandler.addBeam.
 */
package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.client.BeamCylinderHandler;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record PacketGraniteBlastBeam(double startX, double startY, double startZ,
                                     double endX, double endY, double endZ,
                                     float width, boolean maxCharge, UUID caster) {
    public PacketGraniteBlastBeam(FriendlyByteBuf buf) {
        // Reads in encode's order: start x, y, z, end x, y, z, width, maxCharge, then the caster
        // UUID last.
        this(buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.readFloat(), buf.readBoolean(), buf.m_130259_());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeDouble(startX);
        buf.writeDouble(startY);
        buf.writeDouble(startZ);
        buf.writeDouble(endX);
        buf.writeDouble(endY);
        buf.writeDouble(endZ);
        buf.writeFloat(width);
        buf.writeBoolean(maxCharge);
        buf.m_130077_(caster);
    }

    public static void handle(PacketGraniteBlastBeam msg, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        // The Vec3s are built inside the client-only lambda, so nothing is constructed on a
        // non-client dist.
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> BeamCylinderHandler.addBeam(
                new Vec3(msg.startX, msg.startY, msg.startZ), new Vec3(msg.endX, msg.endY, msg.endZ),
                msg.width, msg.maxCharge)));
        ctx.setPacketHandled(true);
    }
}
