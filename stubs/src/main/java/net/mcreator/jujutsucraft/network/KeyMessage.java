// Stand-in for the host (the base mod): only what the mod calls.
package net.mcreator.jujutsucraft.network;

import java.util.function.Supplier;
import net.mcreator.jujutsucraft.procedures.KeyChangeTechniqueOnKeyPressedProcedure;
import net.mcreator.jujutsucraft.procedures.KeyReverseCursedTechniqueOnKeyPressedProcedure;
import net.mcreator.jujutsucraft.procedures.KeyStartTechniqueOnKeyPressedProcedure;
import net.mcreator.jujutsucraft.procedures.KeyStartTechniqueOnKeyReleasedProcedure;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** A press (type 0) or release (type 1) of one of the base mod's keys, run on the server by that key's procedure; forward, back and jump set the player's PRESS_W, PRESS_S, PRESS_SPACE. */
public class KeyMessage {
    public static final int START_TECHNIQUE = 0, CHANGE_TECHNIQUE = 1, REVERSE_CURSED_TECHNIQUE = 2, PRESS_W = 3, PRESS_S = 4, PRESS_SPACE = 5;
    private final int key, type;

    public KeyMessage(int key, int type) { this.key = key; this.type = type; }

    public KeyMessage(FriendlyByteBuf buffer) { this(buffer.readInt(), buffer.readInt()); }

    public static void buffer(KeyMessage message, FriendlyByteBuf buffer) { buffer.writeInt(message.key); buffer.writeInt(message.type); }

    public static void handler(KeyMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            // The key procedures run without the base mod's check that the chunk at the player's
            // position is loaded.
            ServerPlayer p = context.getSender();
            if (p == null) return;
            double x = p.m_20185_(), y = p.m_20186_(), z = p.m_20189_();
            if (message.key == START_TECHNIQUE && message.type == 0) KeyStartTechniqueOnKeyPressedProcedure.execute(p.m_9236_(), x, y, z, p);
            if (message.key == START_TECHNIQUE && message.type == 1) KeyStartTechniqueOnKeyReleasedProcedure.execute(p);
            if (message.key == CHANGE_TECHNIQUE && message.type == 0) KeyChangeTechniqueOnKeyPressedProcedure.execute(p.m_9236_(), x, y, z, p);
            if (message.key == REVERSE_CURSED_TECHNIQUE && message.type == 0) KeyReverseCursedTechniqueOnKeyPressedProcedure.execute(p);
            if (message.key >= PRESS_W) p.getPersistentData().m_128379_(new String[]{"PRESS_W", "PRESS_S", "PRESS_SPACE"}[message.key - PRESS_W], message.type == 0);
        });
        context.setPacketHandled(true);
    }
}
