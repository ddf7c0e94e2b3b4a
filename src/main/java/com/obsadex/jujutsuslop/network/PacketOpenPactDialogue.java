/*
 * Payload-free signal that opens the pact dialogue screen on the receiving client. The empty
 * constructor, buffer constructor and encode exist only to fit the channel's encode and decode
 * shape.
 */
package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.gui.PactDialogueScreen;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class PacketOpenPactDialogue {

    public PacketOpenPactDialogue() {}
    public PacketOpenPactDialogue(FriendlyByteBuf buf) {}
    public void encode(FriendlyByteBuf buf) {}

    public static void handle(PacketOpenPactDialogue msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> PacketOpenPactDialogue::openClient));
        ctx.get().setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void openClient() {
        Minecraft mc = Minecraft.m_91087_();
        // The screen opens only while mc.f_91074_ is set. That is the same Player field
        // PacketStickLanded reads, so a packet that arrives without one is dropped.
        if (mc.f_91074_ != null) mc.m_91152_(new PactDialogueScreen());
    }
}
