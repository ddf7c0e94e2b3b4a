/*
 * Client-to-server message carrying one action code, which the server passes to
 * ProjectionSuite.input for the sending player on the main thread.
 */
package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.projection.ProjectionSuite;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record PacketSuiteInput(int action) {
    /**
     * Action codes; each travels as a single byte.
     */
    public static final int TOGGLE = 0, STRIKE = 1, SEIZE = 2, QUERY = 3, AIR_FREEZE = 4;

    public PacketSuiteInput(FriendlyByteBuf buf) { this(buf.readByte()); }

    public void encode(FriendlyByteBuf buf) { buf.writeByte(action); }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() -> {
            // Null when there is no sending player; the input is then dropped.
            ServerPlayer player = ctx.getSender();
            if (player != null) ProjectionSuite.input(player, action);
        });
        ctx.setPacketHandled(true);
    }
}
