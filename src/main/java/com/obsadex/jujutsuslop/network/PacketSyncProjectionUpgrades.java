/*
 * Copies five projection upgrade levels of a player from server to client. of reads them through
 * ProjectionUpgrades.level. encode and the buffer constructor move them as five ints in record
 * component order. handle defers apply to the main thread and runs it only on the client dist,
 * where it writes the same indices onto the local player.
 */
package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.projection.ProjectionUpgrades;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** S→C: the local player's projection upgrade levels (indices 0 to 4). */
public record PacketSyncProjectionUpgrades(int counters, int dashing, int reprisal,
                                           int frameDodge, int momentum) {

    /**
     * Reads counters, dashing, reprisal, frameDodge, momentum in that order, matching encode's
     * writes and the record's positional canonical constructor.
     */
    public PacketSyncProjectionUpgrades(FriendlyByteBuf buf) {
        this(buf.readInt(), buf.readInt(), buf.readInt(), buf.readInt(), buf.readInt());
    }

    /**
     * Index 0 is counters through index 4 momentum; apply uses the same index-to-component
     * mapping, so changing one side requires changing the other.
     */
    public static PacketSyncProjectionUpgrades of(Player player) {
        return new PacketSyncProjectionUpgrades(
                ProjectionUpgrades.level(player, 0),
                ProjectionUpgrades.level(player, 1),
                ProjectionUpgrades.level(player, 2),
                ProjectionUpgrades.level(player, 3),
                ProjectionUpgrades.level(player, 4));
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeInt(counters);
        buf.writeInt(dashing);
        buf.writeInt(reprisal);
        buf.writeInt(frameDodge);
        buf.writeInt(momentum);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // DistExecutor.unsafeRunWhenOn runs apply only on the client, and the supplier-of-runnable
        // shape keeps the client-only method reference from being resolved on a dedicated server.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> this::apply));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private void apply() {
        // When this local player reference is null, the received levels are dropped rather than
        // kept for later.
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player != null) {
            ProjectionUpgrades.set(player, 0, counters);
            ProjectionUpgrades.set(player, 1, dashing);
            ProjectionUpgrades.set(player, 2, reprisal);
            ProjectionUpgrades.set(player, 3, frameDodge);
            ProjectionUpgrades.set(player, 4, momentum);
        }
    }
}
