/*
 * Asks the client to bind a frame number to a target number. Both values are written and read in
 * the same order. The bind itself runs through DistExecutor, so FrameFx is only reached on the
 * client.
 */
package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.client.projection.FrameFx;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record PacketFrameBind(int frame, int target){
    public PacketFrameBind(FriendlyByteBuf b){this(b.m_130242_(),b.m_130242_());}
    public void encode(FriendlyByteBuf b){b.m_130130_(frame);b.m_130130_(target);}
    /**
     * The work is queued first and then the packet is marked handled, so FrameFx.bind runs later
     * on the game thread rather than on the network thread.
     */
    public void handle(Supplier<NetworkEvent.Context> supplier){var ctx=supplier.get();ctx.enqueueWork(()->DistExecutor.unsafeRunWhenOn(Dist.CLIENT,()->()->FrameFx.bind(frame,target)));ctx.setPacketHandled(true);}
}
