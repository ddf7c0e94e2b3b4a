/*
 * Cleave effect data. Its handler passes the message to CleaveRenderer.receive on the main thread,
 * and only on a client dist. The nine-argument constructor sets dismantle false, intensity 1 and
 * shrine false. The eleven-argument one sets only shrine false.
 */
package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.client.CleaveRenderer;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record PacketCleave(ResourceLocation dimension, int ownerId, int targetId, UUID targetUuid, Vec3 center,
                           float width, float height, long seed, boolean finisher, boolean dismantle,
                           float intensity, boolean shrine) {
    public PacketCleave(ResourceLocation dimension, int ownerId, int targetId, UUID targetUuid, Vec3 center,
                        float width, float height, long seed, boolean finisher) {
        this(dimension, ownerId, targetId, targetUuid, center, width, height, seed, finisher, false, 1f, false);
    }

    public PacketCleave(ResourceLocation dimension, int ownerId, int targetId, UUID targetUuid, Vec3 center,
                        float width, float height, long seed, boolean finisher, boolean dismantle, float intensity) {
        this(dimension, ownerId, targetId, targetUuid, center, width, height, seed, finisher, dismantle, intensity, false);
    }

    public PacketCleave(FriendlyByteBuf buf) {
        // Reads the fields in encode's order: dimension, owner and target ints, target UUID, three
        // center doubles, width, height, seed, finisher, dismantle, intensity, and shrine last.
        this(buf.m_130281_(), buf.readInt(), buf.readInt(), buf.m_130259_(),
                new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
                buf.readFloat(), buf.readFloat(), buf.readLong(), buf.readBoolean(), buf.readBoolean(),
                buf.readFloat(), buf.readBoolean());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130085_(dimension);
        buf.writeInt(ownerId);
        buf.writeInt(targetId);
        buf.m_130077_(targetUuid);
        buf.writeDouble(center.f_82479_);
        buf.writeDouble(center.f_82480_);
        buf.writeDouble(center.f_82481_);
        buf.writeFloat(width);
        buf.writeFloat(height);
        buf.writeLong(seed);
        buf.writeBoolean(finisher);
        buf.writeBoolean(dismantle);
        buf.writeFloat(intensity);
        buf.writeBoolean(shrine);
    }

    public boolean valid() {
        // Rejects non-finite center coordinates, width, height or intensity, and negative width or
        // height. For example, a width of -0.5, NaN or infinity fails; a width of 0 passes, and so
        // does any finite intensity, even a negative one.
        return Double.isFinite(center.f_82479_) && Double.isFinite(center.f_82480_) && Double.isFinite(center.f_82481_)
                && Float.isFinite(width) && width >= 0 && Float.isFinite(height) && height >= 0
                && Float.isFinite(intensity);
    }

    public static void handle(PacketCleave msg, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        // The message is forwarded as received; this handler does not call valid().
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> CleaveRenderer.receive(msg)));
        ctx.setPacketHandled(true);
    }
}
