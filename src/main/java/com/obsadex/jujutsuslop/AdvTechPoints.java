package com.obsadex.jujutsuslop;

import com.obsadex.jujutsuslop.network.ModNetwork;
import com.obsadex.jujutsuslop.network.PacketSyncAdvTechData;
import com.obsadex.jujutsuslop.progression.PlayerProgression;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.network.PacketDistributor;

/**
 * Manages Advanced Technique Points — a slow-drip currency granted every
 * 1,000 Fame the player earns, spent on specific technique unlocks.
 *
 * Points are tracked in the player's PersistentData NBT via two keys:
 *   {@value #KEY_AVAILABLE}   — current spendable balance
 *   {@value #KEY_LAST_FAME}   — Fame value recorded on the previous tick,
 *                               used to detect when a new 1,000-Fame bracket
 *                               has been reached
 */
public class AdvTechPoints {

    public static final String KEY_AVAILABLE   = "advtech_points_available";
    public static final String KEY_LAST_FAME   = "advtech_last_known_fame";
    /** Flag set once the player has permanently unlocked HWB via any means. */
    public static final String KEY_UNLOCKED_HWB       = "unlocked_hwb";
    public static final String KEY_CSM_DECOY_UNLOCKED = "jslop_csm_decoy_unlocked";
    public static final String KEY_CSM_DECOY_ENABLED  = "jslop_csm_decoy_enabled";
    public static final String KEY_CSM_GUARD_UNLOCKED = "jslop_csm_guard_unlocked";
    public static final String KEY_CSM_GUARD_ENABLED  = "jslop_csm_guard_enabled";
    public static final String KEY_CSM_GUARD_HUD_DISABLED = "jslop_guard_hud_disabled";
    public static final String KEY_CSM_GUARD_HUD_OPACITY = "jslop_guard_hud_opacity";
    public static final String KEY_CSM_GUARD_HUD_X = "jslop_guard_hud_x";
    public static final String KEY_CSM_GUARD_HUD_Y = "jslop_guard_hud_y";
    public static final String KEY_CSM_INTRO_SEEN = "jslop_csm_intro_seen";
    public static final String KEY_QOC_PERM_EXTRACTIONS = "jslop_qoc_perm_extractions";
    public static final String KEY_QOC_CD_LEVEL = "jslop_qoc_cd_level";
    public static final String KEY_QOC_CE_LEVEL = "jslop_qoc_ce_level";

    /** Maximum available points. */
    public static final int MAX_AVAILABLE = Integer.MAX_VALUE;

    /**
     * One point is granted per 1,000 Fame.
     */
    public static final double FAME_PER_POINT = 1000.0;

    /**
     * Called every server tick.
     * Detects Fame threshold crossings and grants points accordingly.
     */
    public static void onTick(ServerPlayer player) {
        double currentFame = getPlayerFame(player);
        CompoundTag data   = player.getPersistentData();
        // A missing key reads as 0, so on the first tick every full 1,000 Fame already held is
        // granted at once.
        double lastFame    = data.m_128459_(KEY_LAST_FAME);

        // Counts whole brackets; for example going from 2,950 to 3,020 Fame moves the bracket from
        // 2 to 3 and grants 1 point.
        long currentThreshold = (long)(currentFame / FAME_PER_POINT);
        long lastThreshold    = (long)(lastFame / FAME_PER_POINT);

        if (currentThreshold > lastThreshold) {
            int pointsToGrant = (int)(currentThreshold - lastThreshold);
            grantPoints(player, pointsToGrant);
        }

        // With progression enabled the recorded Fame never goes down, so losing and regaining Fame
        // does not grant the same points twice; otherwise it follows the current value and
        // regained brackets pay again.
        data.m_128347_(KEY_LAST_FAME,
                PlayerProgression.enabled(player) ? Math.max(lastFame, currentFame) : currentFame);
    }

    /** Grants {@code amount} points directly. */
    public static void grantPoints(ServerPlayer player, int amount) {
        CompoundTag data = player.getPersistentData();
        int current = (int) data.m_128459_(KEY_AVAILABLE);
        // No upper bound is checked, so adding past Integer.MAX_VALUE wraps to a negative balance.
        int newTotal = current + amount;
        data.m_128347_(KEY_AVAILABLE, (double) newTotal);

        // Notify the player on the action bar
        player.m_5661_(net.minecraft.network.chat.Component.m_237110_(
                "message.jujutsuslop.advtech_point_earned", newTotal), true);
        JujutsuSlop.LOGGER.debug("Granted {} advtech point(s) to {}. Available: {}",
                amount, player.m_7755_().getString(), newTotal);
        sync(player);
    }

    /**
     * Attempts to spend 1 point and permanently unlock the given technique.
     *
     * @param player       the unlocking player
     * @param techniqueKey PersistentData key to set (e.g. {@link #KEY_UNLOCKED_HWB})
     * @return true if unlocked or already unlocked, false if insufficient points
     */
    public static boolean tryUnlock(ServerPlayer player, String techniqueKey) {
        CompoundTag data = player.getPersistentData();
        // An unlock already owned costs nothing and returns true, so a repeated request never
        // charges twice.
        if (data.m_128471_(techniqueKey)) return true; // already unlocked

        int available = (int) data.m_128459_(KEY_AVAILABLE);
        if (available < 1) return false;

        data.m_128347_(KEY_AVAILABLE, (double)(available - 1));
        data.m_128379_(techniqueKey, true);
        JujutsuSlop.LOGGER.debug("{} unlocked technique: {}", player.m_7755_().getString(), techniqueKey);
        sync(player);
        return true;
    }

    /**
     * Generalized spend: deduct {@code cost} points and set {@code flagKey}.
     * Returns true if the flag was already set (no-op) or the spend succeeded;
     * false if insufficient points.
     */
    public static boolean trySpend(ServerPlayer player, int cost, String flagKey) {
        CompoundTag data = player.getPersistentData();
        if (data.m_128471_(flagKey)) return true;
        int available = (int) data.m_128459_(KEY_AVAILABLE);
        // Zero or negative costs always pass, and a negative cost adds to the balance.
        if (available < cost) return false;
        data.m_128347_(KEY_AVAILABLE, (double)(available - cost));
        data.m_128379_(flagKey, true);
        sync(player);
        return true;
    }

    /**
     * Quality-of-Casting upgrades — each level costs 2 AdvTech points and may
     * only be increased by 1 per purchase, up to a max of 3.
     */
    public static boolean tryIncrementCdLevel(ServerPlayer player) {
        return tryIncrementQocLevel(player, KEY_QOC_CD_LEVEL);
    }
    public static boolean tryIncrementCeLevel(ServerPlayer player) {
        return tryIncrementQocLevel(player, KEY_QOC_CE_LEVEL);
    }

    private static boolean tryIncrementQocLevel(ServerPlayer player, String levelKey) {
        CompoundTag data = player.getPersistentData();
        int level = data.m_128451_(levelKey);
        // Level 3 is the cap; each purchase raises the level by exactly one, for 2 points.
        if (level >= 3) return false;
        int available = (int) data.m_128459_(KEY_AVAILABLE);
        if (available < 2) return false;
        data.m_128347_(KEY_AVAILABLE, (double)(available - 2));
        data.m_128405_(levelKey, level + 1);
        sync(player);
        return true;
    }

    /** Reads the player's accumulated Fame score from the JujutsuCraft player variables capability. */
    public static double getPlayerFame(Player player) {
        try {
            Class<?> varsClass = Class.forName(
                    "net.mcreator.jujutsucraft.network.JujutsucraftModVariables");
            java.lang.reflect.Field capField = varsClass.getDeclaredField("PLAYER_VARIABLES_CAPABILITY");
            capField.setAccessible(true);
            @SuppressWarnings("unchecked")
            net.minecraftforge.common.capabilities.Capability<Object> cap =
                    (net.minecraftforge.common.capabilities.Capability<Object>) capField.get(null);
            Object vars = player.getCapability(cap, null).orElse(null);
            if (vars == null) return 0;
            java.lang.reflect.Field fameField = vars.getClass().getDeclaredField("PlayerFame");
            fameField.setAccessible(true);
            // Any reflection failure, or a player without the capability, yields 0 Fame, so no
            // points are granted.
            return (double) fameField.get(vars);
        } catch (Exception e) {
            JujutsuSlop.LOGGER.warn("Could not read PlayerFame via reflection: {}", e.getMessage());
            return 0;
        }
    }

    public static int getAvailable(Player player) {
        return (int) player.getPersistentData().m_128459_(KEY_AVAILABLE);
    }

    public static boolean isUnlocked(Player player, String techniqueKey) {
        return player.getPersistentData().m_128471_(techniqueKey);
    }

    public static void sync(ServerPlayer player) {
        ModNetwork.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> player),
                new PacketSyncAdvTechData(
                        getAvailable(player),
                        player.getPersistentData().m_128471_(KEY_UNLOCKED_HWB),
                        player.getPersistentData().m_128471_("witnessed_hwb"),
                        player.getPersistentData().m_128471_("perfect_body"),
                        player.getPersistentData().m_128471_("cursed_object_transform_unlocked"),
                        player.getPersistentData().m_128471_("binding_vow_purchased"),
                        player.getPersistentData().m_128471_(KEY_CSM_DECOY_UNLOCKED),
                        player.getPersistentData().m_128471_(KEY_CSM_DECOY_ENABLED),
                        player.getPersistentData().m_128471_(KEY_CSM_GUARD_UNLOCKED),
                        player.getPersistentData().m_128471_(KEY_CSM_GUARD_ENABLED),
                        player.getPersistentData().m_128471_(KEY_CSM_GUARD_HUD_DISABLED),
                        guardHudOpacity(player.getPersistentData()),
                        guardHudX(player.getPersistentData()),
                        guardHudY(player.getPersistentData()),
                        player.getPersistentData().m_128471_(KEY_CSM_INTRO_SEEN),
                        player.getPersistentData().m_128471_(KEY_QOC_PERM_EXTRACTIONS),
                        player.getPersistentData().m_128451_(KEY_QOC_CD_LEVEL),
                        player.getPersistentData().m_128451_(KEY_QOC_CE_LEVEL)));
    }

    public static int guardHudOpacity(CompoundTag data) {
        return data.m_128441_(KEY_CSM_GUARD_HUD_OPACITY)
                ? Math.max(20, Math.min(100, data.m_128451_(KEY_CSM_GUARD_HUD_OPACITY))) : 90;
    }

    public static int guardHudX(CompoundTag data) {
        // -1 means no saved position.
        return data.m_128441_(KEY_CSM_GUARD_HUD_X) ? data.m_128451_(KEY_CSM_GUARD_HUD_X) : -1;
    }

    public static int guardHudY(CompoundTag data) {
        return data.m_128441_(KEY_CSM_GUARD_HUD_Y) ? data.m_128451_(KEY_CSM_GUARD_HUD_Y) : -1;
    }
}
