/*
 * Server-to-client message that opens WorldCutDrawScreen on the receiving client with a token UUID
 * and an eye position. The UUID comes first on the wire, then the eye's three doubles, and the
 * buffer constructor reads them back in that order.
 */
package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.client.WorldCutDrawScreen;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record PacketWcsLaunchMode(UUID token, Vec3 eye) {
    public PacketWcsLaunchMode(FriendlyByteBuf buf) {
        this(buf.m_130259_(), new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()));
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130077_(token);
        buf.writeDouble(eye.f_82479_);
        buf.writeDouble(eye.f_82480_);
        buf.writeDouble(eye.f_82481_);
    }

    public static void handle(PacketWcsLaunchMode msg, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        // msg::openClient binds the received record so the screen gets its token and eye, and it
        // opens on the client's main thread.
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> msg::openClient));
        ctx.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private void openClient() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null) mc.m_91152_(new WorldCutDrawScreen(token, eye));
    }
}
