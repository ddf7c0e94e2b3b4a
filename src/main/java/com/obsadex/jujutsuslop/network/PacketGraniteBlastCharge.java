/*
 * Carries an origin point as three doubles, written and read in x, y, z order. Handle queues
 * handleClient on the game thread and marks the packet handled at once.
 */
package com.obsadex.jujutsuslop.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

public class PacketGraniteBlastCharge {
	private final double originX, originY, originZ;
	public PacketGraniteBlastCharge(double ox, double oy, double oz) {originX=ox;originY=oy;originZ=oz;}
	/**
	 * Fields must be read in the same x, y, z order encode writes them.
	 */
	public PacketGraniteBlastCharge(FriendlyByteBuf b) {originX=b.readDouble();originY=b.readDouble();originZ=b.readDouble();}
	public void encode(FriendlyByteBuf b) {b.writeDouble(originX);b.writeDouble(originY);b.writeDouble(originZ);}
	public void handle(Supplier<NetworkEvent.Context> s) {NetworkEvent.Context ctx=s.get();ctx.enqueueWork(this::handleClient);ctx.setPacketHandled(true);}
	@OnlyIn(Dist.CLIENT) private void handleClient() {}
}
