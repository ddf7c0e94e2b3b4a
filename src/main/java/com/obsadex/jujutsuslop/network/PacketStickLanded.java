/*
 * Empty server-to-client signal that begins fading out the wave distortion and starts the impact
 * particles at the local player's current position. The position is taken on the client, so the
 * packet needs no payload.
 */
package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.client.StickImpactParticleHandler;
import com.obsadex.jujutsuslop.client.WaveDistortionHandler;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class PacketStickLanded {

    public PacketStickLanded() {}
    public PacketStickLanded(FriendlyByteBuf buf) {}
    public void encode(FriendlyByteBuf buf) {}

    public static void handle(PacketStickLanded msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> PacketStickLanded::handleClient));
        ctx.get().setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleClient() {
        Player player = Minecraft.m_91087_().f_91074_;
        // Without a local player there is no position to use, so neither effect starts, not even
        // the fade-out.
        if (player == null) return;
        WaveDistortionHandler.beginFadeOut();
        StickImpactParticleHandler.start(player.m_20185_(), player.m_20186_(), player.m_20189_());
    }
}
