// Stand-in for the host (Forge): only what the mod calls.
package net.minecraftforge.network;

import io.netty.buffer.Unpooled;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class NetworkHooks {
    private static int containerCounter;
    public static FriendlyByteBuf lastExtraData;

    /**
     * Always null; Forge builds the entity's spawn packet.
     */
    public static Packet<ClientGamePacketListener> getEntitySpawningPacket(Entity entity) { return null; }

    public static void openScreen(ServerPlayer player, MenuProvider containerSupplier) { openScreen(player, containerSupplier, buf -> {}); }

    public static void openScreen(ServerPlayer player, MenuProvider containerSupplier, BlockPos pos) { openScreen(player, containerSupplier, buf -> buf.m_130064_(pos)); }

    public static void openScreen(ServerPlayer player, MenuProvider containerSupplier, Consumer<FriendlyByteBuf> extraDataWriter) {
        containerCounter = containerCounter % 100 + 1;
        FriendlyByteBuf extra = new FriendlyByteBuf(Unpooled.buffer());
        extraDataWriter.accept(extra);
        AbstractContainerMenu menu = containerSupplier.m_7208_(containerCounter, player.m_150109_(), player);
        if (menu == null) return;
        lastExtraData = extra;
        player.f_36096_ = menu;
        // Opens the client screen directly; Forge sends an open-screen packet to the player's
        // client.
        net.minecraft.client.gui.screens.MenuScreens.m_96201_(menu.m_6772_(), net.minecraft.client.Minecraft.m_91087_(), containerCounter, containerSupplier.m_5446_());
    }
}
