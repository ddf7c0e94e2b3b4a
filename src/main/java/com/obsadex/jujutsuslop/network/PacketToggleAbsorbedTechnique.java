/*
 * Swaps a player's active curse technique between an original and a stored secondary one, keeping
 * the swap state in the player's persistent data. jujutsuslop_secondary_ct holds the secondary
 * value, jujutsuslop_absorbed_active whether it is in use, and jujutsuslop_original_ct the value
 * to return to. handle runs the swap for a packet sender with chat feedback; toggle runs the same
 * steps without messages for callers that already hold a ServerPlayer. Both reach the technique
 * through a capability object found by reflection in getVars.
 */
package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.JujutsuSlop;
import com.obsadex.jujutsuslop.TechniqueSwitches;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.network.NetworkEvent;

/**
 * C→S: toggles the Vessel's secondary technique on/off.
 *
 *   On:  save current CT to persistent data → set active = true → apply stored secondary CT.
 *   Off: set active = false → restore saved original CT.
 *
 * Refuses if:
 *   - secondary CT is not set (-1 or absent)
 *   - the current CT cannot be read
 *   - no original CT was saved
 */
public class PacketToggleAbsorbedTechnique {

    public PacketToggleAbsorbedTechnique() {}

    /**
     * The packet has no payload; the buffer constructor and encode read and write nothing, and the
     * handler needs only the sender.
     */
    public PacketToggleAbsorbedTechnique(FriendlyByteBuf buf) {}

    public static void encode(PacketToggleAbsorbedTechnique msg, FriendlyByteBuf buf) {}

    public static void handle(PacketToggleAbsorbedTechnique msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;

            CompoundTag data = player.getPersistentData();
            if (!data.m_128441_("jujutsuslop_secondary_ct")) {
                player.m_213846_(Component.m_237113_("§cYou have no secondary technique."));
                return;
            }

            double secondaryCt = data.m_128459_("jujutsuslop_secondary_ct");
            // A stored 18 is rewritten to 51
            if (secondaryCt == 18.0) { secondaryCt = 51.0; data.m_128347_("jujutsuslop_secondary_ct", secondaryCt); }
            // Only exactly -1 counts as "no secondary"; any other value, including other negatives
            // such as -2, is applied.
            if (secondaryCt == -1.0) {
                player.m_213846_(Component.m_237113_("§cYou have no secondary technique."));
                return;
            }

            boolean currentlyActive = data.m_128471_("jujutsuslop_absorbed_active");

            if (!currentlyActive) {
                // Switching to secondary: save original CT first
                double originalCt = getPlayerCurseTechnique(player);
                // getPlayerCurseTechnique returns -1 on any failure, so any negative current value
                // aborts without changes and, unlike the other refusals, without a message.
                if (originalCt < 0) return; // capability read failed

                // The original is stored before the technique is overwritten so that the off
                // branch has a value to restore.
                data.m_128347_("jujutsuslop_original_ct", originalCt);
                data.m_128379_("jujutsuslop_absorbed_active", true);
                setPlayerCurseTechnique(player, secondaryCt);

                player.m_213846_(Component.m_237113_("§dVessel's technique activated."));
            } else {
                // Switching back to original
                double originalCt = data.m_128441_("jujutsuslop_original_ct")
                        ? data.m_128459_("jujutsuslop_original_ct")
                        : -1.0;

                // A missing key becomes -1 through the ternary; the active flag then stays true
                // and the player keeps the secondary technique.
                if (originalCt < 0) {
                    player.m_213846_(Component.m_237113_("§cCould not restore original technique."));
                    return;
                }

                data.m_128379_("jujutsuslop_absorbed_active", false);
                setPlayerCurseTechnique(player, originalCt);

                player.m_213846_(Component.m_237113_("§7Original technique restored."));
            }
        });
        ctx.get().setPacketHandled(true);
    }

    /** Same toggle as the packet handler, without chat messages. */
    public static void toggle(ServerPlayer player) {
        // Same key handling as the packet handler, including the 18 rewrite and the -1 refusal;
        // there is no sender to check because the caller supplies the player.
        CompoundTag data = player.getPersistentData();
        if (!data.m_128441_("jujutsuslop_secondary_ct")) return;

        double secondaryCt = data.m_128459_("jujutsuslop_secondary_ct");
        // A stored 18 is rewritten to 51
        if (secondaryCt == 18.0) { secondaryCt = 51.0; data.m_128347_("jujutsuslop_secondary_ct", secondaryCt); }
        if (secondaryCt == -1.0) return;

        boolean currentlyActive = data.m_128471_("jujutsuslop_absorbed_active");
        if (!currentlyActive) {
            double originalCt = getPlayerCurseTechnique(player);
            if (originalCt < 0) return;
            data.m_128347_("jujutsuslop_original_ct", originalCt);
            data.m_128379_("jujutsuslop_absorbed_active", true);
            setPlayerCurseTechnique(player, secondaryCt);
        } else {
            double originalCt = data.m_128441_("jujutsuslop_original_ct")
                    ? data.m_128459_("jujutsuslop_original_ct") : -1.0;
            if (originalCt < 0) return;
            data.m_128379_("jujutsuslop_absorbed_active", false);
            setPlayerCurseTechnique(player, originalCt);
        }
    }

    // ── Reflective access to PlayerCurseTechnique capability ─────────────────

    public static double getPlayerCurseTechnique(ServerPlayer player) {
        // Reads the PlayerCurseTechnique field as a boxed Double; a missing class or field, a
        // non-Double value or a null value all raise an exception that is logged and reported as
        // -1.
        try {
            Object vars = getVars(player);
            if (vars == null) return -1.0;
            Field f = vars.getClass().getDeclaredField("PlayerCurseTechnique");
            f.setAccessible(true);
            return (Double) f.get(vars);
        } catch (Exception e) {
            JujutsuSlop.LOGGER.warn("getPlayerCurseTechnique error: {}", e.getMessage());
            return -1.0;
        }
    }

    public static boolean setPlayerCurseTechnique(ServerPlayer player, double ct) {
        try {
            Object vars = getVars(player);
            if (vars == null) return false;

            Field ctField = vars.getClass().getDeclaredField("PlayerCurseTechnique");
            ctField.setAccessible(true);

            // Let TechniqueSwitches observe the player before the technique changes
            TechniqueSwitches.observe(player);
            // From here on the value is already changed, so a later exception still makes the
            // method return false even though the technique was written.
            ctField.set(vars, ct);
            // SecondTechnique is cleared on every swap
            Field secondField = vars.getClass().getDeclaredField("SecondTechnique");
            secondField.setBoolean(vars, false);

            // The method is looked up by exact name and an Entity parameter, then invoked with the
            // player, so the capability pushes its own updated values.
            Method sync = vars.getClass().getDeclaredMethod(
                    "syncPlayerVariables", Entity.class);
            sync.invoke(vars, player);
            return true;
        } catch (Exception e) {
            JujutsuSlop.LOGGER.warn("setPlayerCurseTechnique error: {}", e.getMessage());
            return false;
        }
    }

    static Object getVars(ServerPlayer player) throws Exception {
        // The class is looked up by name on every call; if it is absent, the
        // ClassNotFoundException propagates to the callers' catch blocks. The capability field is
        // static, hence the null target, and a player without the capability yields null, which
        // callers treat as failure.
        Class<?> varsClass = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables");
        Field capField = varsClass.getDeclaredField("PLAYER_VARIABLES_CAPABILITY");
        capField.setAccessible(true);
        @SuppressWarnings("unchecked")
        Capability<Object> cap =
                (Capability<Object>) capField.get(null);
        return player.getCapability(cap, null).orElse(null);
    }
}
