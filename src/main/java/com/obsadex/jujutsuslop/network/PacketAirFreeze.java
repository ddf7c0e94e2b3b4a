/*
 * Message whose handler passes it to AirFreezeFx.receive on the main thread, and only on a client
 * dist. The existing comment above the record gives the meaning of phase. The five-argument
 * constructor sends placed as false with zero cast and coordinates. The nine-argument constructor
 * sends placed as true with the given origin.
 */
package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.client.projection.AirFreezeFx;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

// Phases: 0 placed, 1 burst, 2 passed through, 3 run started, 4 run ended.
public record PacketAirFreeze(int frame, int owner, int index, float size, byte phase,
                              int cast, boolean placed, double x, double y, double z) {
    public PacketAirFreeze(int frame, int owner, int index, float size, byte phase) {
        this(frame, owner, index, size, phase, 0, false, 0, 0, 0);
    }

    public PacketAirFreeze(int frame, int owner, int index, float size, byte phase,
                           int cast, double x, double y, double z) {
        this(frame, owner, index, size, phase, cast, true, x, y, z);
    }

    public PacketAirFreeze(FriendlyByteBuf buf) {
        // Reads the fields in the exact order encode writes them: three ints, a float, a byte, an
        // int, a boolean, then three doubles. Changing one side without the other shifts every
        // later field.
        this(buf.readInt(), buf.readInt(), buf.readInt(), buf.readFloat(), buf.readByte(),
                buf.readInt(), buf.readBoolean(), buf.readDouble(), buf.readDouble(), buf.readDouble());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeInt(frame);
        buf.writeInt(owner);
        buf.writeInt(index);
        buf.writeFloat(size);
        buf.writeByte(phase);
        buf.writeInt(cast);
        buf.writeBoolean(placed);
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
    }

    public static void handle(PacketAirFreeze msg, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        // enqueueWork moves the call onto the main thread. DistExecutor runs it only on a client
        // dist; elsewhere the packet is marked handled and nothing else happens.
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> AirFreezeFx.receive(msg)));
        ctx.setPacketHandled(true);
    }
}
