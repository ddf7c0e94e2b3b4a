/*
 * Copies a player's RCT state from server to client and hands it to RctPoints.setClientData. That
 * state is exp, an accumulator, two tiers, and the auto-unlock, burnout-unlock and auto-enabled
 * flags. The static decode must read fields in the order encode writes them.
 */
package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.RctPoints;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class PacketSyncRctData {
    private final int exp;
    private final float accumulator;
    private final int outputTier;
    private final int proficiencyTier;
    private final boolean autoUnlocked;
    private final boolean burnoutUnlocked;
    private final boolean autoEnabled;

    public PacketSyncRctData(int exp, float accumulator, int outputTier, int proficiencyTier, boolean autoUnlocked, boolean burnoutUnlocked, boolean autoEnabled) {
        this.exp = exp;
        this.accumulator = accumulator;
        this.outputTier = outputTier;
        this.proficiencyTier = proficiencyTier;
        this.autoUnlocked = autoUnlocked;
        this.burnoutUnlocked = burnoutUnlocked;
        this.autoEnabled = autoEnabled;
    }

    public static PacketSyncRctData decode(FriendlyByteBuf buf) {
        // Left-to-right argument evaluation keeps this read order equal to encode: int, float,
        // int, int, then three booleans, 19 bytes (4+4+4+4+1+1+1).
        return new PacketSyncRctData(buf.readInt(), buf.readFloat(), buf.readInt(), buf.readInt(), buf.readBoolean(), buf.readBoolean(), buf.readBoolean());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeInt(exp);
        buf.writeFloat(accumulator);
        buf.writeInt(outputTier);
        buf.writeInt(proficiencyTier);
        buf.writeBoolean(autoUnlocked);
        buf.writeBoolean(burnoutUnlocked);
        buf.writeBoolean(autoEnabled);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // The values are applied on the main thread, passed in the constructor's parameter order.
        ctx.get().enqueueWork(() -> {
            RctPoints.setClientData(exp, accumulator, outputTier, proficiencyTier, autoUnlocked, burnoutUnlocked, autoEnabled);
        });
        ctx.get().setPacketHandled(true);
    }
}
