/*
 * Server-to-client message that refreshes ClientCsmCache with one cooldown, the casting state and
 * two command status strings. The extraction flag picks which cooldown the time applies to. The
 * wire order is long, boolean, boolean, then the two strings, mirrored by the buffer constructor.
 */
package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.csm.ClientCsmCache;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public final class PacketSyncCsmCooldown {

    private final long remainingMs;
    private final boolean extraction;
    private final boolean casting;
    private final String commandSpirit;
    private final String commandBlock;

    public PacketSyncCsmCooldown(long remainingMs, boolean extraction, boolean casting,
                                 String commandSpirit, String commandBlock) {
        this.remainingMs = remainingMs;
        this.extraction = extraction;
        this.casting = casting;
        // Null strings become empty, so encode never writes null and the client cannot tell null
        // from empty.
        this.commandSpirit = commandSpirit == null ? "" : commandSpirit;
        this.commandBlock = commandBlock == null ? "" : commandBlock;
    }

    public PacketSyncCsmCooldown(FriendlyByteBuf buf) {
        this(buf.readLong(), buf.readBoolean(), buf.readBoolean(), buf.m_130277_(), buf.m_130277_());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeLong(remainingMs);
        buf.writeBoolean(extraction);
        buf.writeBoolean(casting);
        buf.m_130070_(commandSpirit);
        buf.m_130070_(commandBlock);
    }

    public static void handle(PacketSyncCsmCooldown msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // The server sends time left; the client cache counts against its own wall clock.
            long expiresAt = System.currentTimeMillis() + Math.max(0L, msg.remainingMs);
            // Because of the clamp, a remainingMs of -200 at client time 1000000 gives 1000000, an
            // already expired cooldown, while 3000 gives 1003000. Only the chosen cooldown is set,
            // and the other keeps its earlier value.
            if (msg.extraction) ClientCsmCache.setExtractionCooldownExpiresAt(expiresAt);
            else ClientCsmCache.setCooldownExpiresAt(expiresAt);
            ClientCsmCache.setCasting(msg.casting, msg.extraction);
            ClientCsmCache.setCommandStatus(msg.commandSpirit, msg.commandBlock);
        });
        ctx.get().setPacketHandled(true);
    }
}
