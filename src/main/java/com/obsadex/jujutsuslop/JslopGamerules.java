/*
 * Registers the mod's gamerules and keeps a client-side copy of the ones the client needs. On the
 * server, the progression rules and most boolean toggles carry a change callback that sends
 * PacketSyncGamerules to every online player. On the client, received values land in static fields
 * through setClientData and setClientProgressionLength, and the isClient… getters read those
 * fields. Server code instead reads the live rules through isOverhauledProgressionEnabled,
 * isEnabled and progressionLength. The static initializers register every key when the class is
 * first loaded, and calling init is what forces that load.
 */
package com.obsadex.jujutsuslop;

import com.obsadex.jujutsuslop.network.PacketSyncGamerules;
import com.obsadex.jujutsuslop.progression.PlayerProgression;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;

/**
 * Custom gamerules for per-feature opt-out (set via the server's /gamerule;
 * the client-relevant ones are synced so keybinds and HUDs can adapt).
 */
public final class JslopGamerules {

    /** Overhauled progression path; changes are synced to all online players. */
    public static final GameRules.Key<GameRules.BooleanValue> OVERHAULED_PROGRESSION =
            GameRules.m_46189_("jslopOverhauledProgression", GameRules.Category.PLAYER,
                    GameRules.BooleanValue.m_46252_(true, (server, value) -> {
                        // The callback ignores the new value and resends the full toggle packet to
                        // each online player, so clients see the change without reconnecting.
                        for (ServerPlayer player : server.m_6846_().m_11314_()) {
                            PacketSyncGamerules.sync(player);
                        }
                    }));

    /**
     * Defaults to 1; the change callback below keeps the stored value within 1..3.
     */
    public static final GameRules.Key<GameRules.IntegerValue> PROGRESSION_LENGTH =
            GameRules.m_46189_("jslopProgressionLength", GameRules.Category.PLAYER,
                    GameRules.IntegerValue.m_46294_(1, (server, value) -> {
                        // Out-of-range input is written back as the clamped value, and the
                        // callback returns without syncing. Setting the value through the server
                        // runs this callback again, which now finds the value in range and syncs.
                        // For example, setting 7 stores 3 and the second run sends 3; setting 0
                        // stores 1.
                        int clamped = Math.max(1, Math.min(3, value.m_46288_()));
                        if (value.m_46288_() != clamped) {
                            value.m_151489_(clamped, server);
                            return;
                        }
                        for (ServerPlayer player : server.m_6846_().m_11314_()) {
                            PacketSyncGamerules.sync(player);
                            // Progression data is resent only where the overhauled path is on,
                            // checked against each player's own level.
                            if (isOverhauledProgressionEnabled(player.m_284548_())) {
                                PlayerProgression.sync(player);
                            }
                        }
                    }));

    /**
     * Server players get the live rule, clamped again so callers always get 1..3. Any other player
     * object, meaning the client, gets the cached value last set by setClientProgressionLength.
     */
    public static int progressionLength(Player player) {
        if (player instanceof ServerPlayer sp)
            return Math.max(1, Math.min(3, sp.f_8924_.m_129900_().m_46215_(PROGRESSION_LENGTH)));
        return clientProgressionLength;
    }

    /**
     * Client cache for the progression length; it starts at 1, the same as the rule's default.
     */
    private static int clientProgressionLength = 1;
    public static int clientProgressionLength() { return clientProgressionLength; }

    /**
     * Clamped to 1..3 in the same way as the server reading; for example 5 is stored as 3.
     */
    public static void setClientProgressionLength(int value) {
        clientProgressionLength = Math.max(1, Math.min(3, value));
    }

    /**
     * Client cache for the overhauled path. It starts false, unlike the server default of true, so
     * the client treats the path as off until setClientData delivers the real value.
     */
    private static boolean clientOverhauledProgression = false;

    public static boolean isClientOverhauledProgressionEnabled() { return clientOverhauledProgression; }

    /**
     * Puts both progression caches back to their starting values, false and 1; the other toggle
     * caches keep their current values.
     */
    public static void resetClientProgression() {
        clientOverhauledProgression = false;
        clientProgressionLength = 1;
    }

    /** Server-side check for the progression path. */
    public static boolean isOverhauledProgressionEnabled(ServerLevel level) {
        // Reads through the level's server, so every dimension gives the same answer.
        return level.m_7654_().m_129900_().m_46207_(OVERHAULED_PROGRESSION);
    }

    /** A synced toggle changed: every online player is resent the toggles, as the rules above do. */
    private static void syncToggles(MinecraftServer server, GameRules.BooleanValue value) {
        // The changed value is not used; each player always receives the whole set of toggles.
        for (ServerPlayer player : server.m_6846_().m_11314_()) PacketSyncGamerules.sync(player);
    }

    /**
     * Has no change callback, so this rule is only read on the server and never reaches clients.
     */
    public static final GameRules.Key<GameRules.BooleanValue> DOMAIN_CLASHES =
            GameRules.m_46189_("jslopDomainClashes", GameRules.Category.PLAYER,
                    GameRules.BooleanValue.m_46250_(true)); // Domain clashes

    public static final GameRules.Key<GameRules.BooleanValue> DOMAIN_REFINEMENT =
            GameRules.m_46189_("jslopDomainRefinement", GameRules.Category.PLAYER,
                    GameRules.BooleanValue.m_46252_(true, JslopGamerules::syncToggles)); // Domain Refinement

    public static final GameRules.Key<GameRules.BooleanValue> HOLLOW_WICKER_BASKET =
            GameRules.m_46189_("jslopHollowWickerBasket", GameRules.Category.PLAYER,
                    GameRules.BooleanValue.m_46252_(true, JslopGamerules::syncToggles));

    /** Perfect Body gate. */
    public static final GameRules.Key<GameRules.BooleanValue> PERFECT_BODY =
            GameRules.m_46189_("jslopPerfectBody", GameRules.Category.PLAYER,
                    GameRules.BooleanValue.m_46252_(true, JslopGamerules::syncToggles));

    /** Cursed Object Transformation gate. */
    public static final GameRules.Key<GameRules.BooleanValue> CURSED_OBJECT_TRANSFORMATION =
            GameRules.m_46189_("jslopCursedObjectTransformation", GameRules.Category.PLAYER,
                    GameRules.BooleanValue.m_46252_(true, JslopGamerules::syncToggles));

    /** Cleanup after a technique swap. */
    public static final GameRules.Key<GameRules.BooleanValue> TECHNIQUE_SWAP_CLEANUP =
            GameRules.m_46189_("jslopTechniqueSwapCleanup", GameRules.Category.PLAYER,
                    GameRules.BooleanValue.m_46250_(true));

    /** Open domain gate. */
    public static final GameRules.Key<GameRules.BooleanValue> OPEN_DOMAIN =
            GameRules.m_46189_("jslopOpenDomain", GameRules.Category.PLAYER,
                    GameRules.BooleanValue.m_46252_(true, JslopGamerules::syncToggles));

    /** Black Flash gate. */
    public static final GameRules.Key<GameRules.BooleanValue> BLACK_FLASH =
            GameRules.m_46189_("jslopBlackFlash", GameRules.Category.PLAYER,
                    GameRules.BooleanValue.m_46252_(true, JslopGamerules::syncToggles));

    /**
     * Synced on change like the other gated toggles, and mirrored on the client as
     * clientReverseCursedTechnique.
     */
    public static final GameRules.Key<GameRules.BooleanValue> REVERSE_CURSED_TECHNIQUE =
            GameRules.m_46189_("jslopReverseCursedTechnique", GameRules.Category.PLAYER,
                    GameRules.BooleanValue.m_46252_(true, JslopGamerules::syncToggles));

    /** Shrine visual; synced to clients when changed. */
    public static final GameRules.Key<GameRules.BooleanValue> SHRINE_VISUAL =
            GameRules.m_46189_("jslopShrineVisual", GameRules.Category.MISC,
                    GameRules.BooleanValue.m_46252_(true, (server, value) -> {
                        // Sends the same full packet as syncToggles, but for a rule that sits in
                        // the MISC category rather than PLAYER.
                        for (ServerPlayer player : server.m_6846_().m_11314_())
                            PacketSyncGamerules.sync(player);
                    }));

    /** The Mahito domain visual is not available; its gamerule is never registered. */
    public static final boolean MAHITO_DOMAIN_VISUAL_AVAILABLE = false;
    /**
     * Holds null and is never registered, so it cannot be passed to a rule lookup;
     * isMahitoDomainVisualEnabled answers false without reading it.
     */
    public static final GameRules.Key<GameRules.BooleanValue> MAHITO_DOMAIN_VISUAL = null;

    /** Custom-ability gates. */
    public static final boolean CUSTOM_GRANITE_BLAST_ENABLED = false;
    /**
     * Fixed compile-time switches rather than gamerules, so they cannot be changed while the game
     * is running.
     */
    public static final boolean CUSTOM_PURE_LOVE_ENABLED = true;

    /** CSM: keep curses (off by default). */
    public static final GameRules.Key<GameRules.BooleanValue> CSM_KEEP_CURSES =
            GameRules.m_46189_("jslopCsmKeepCurses", GameRules.Category.PLAYER,
                    GameRules.BooleanValue.m_46250_(false));

    // Client-side cache (gamerules don't send to clients, so we sync explicitly).
    private static boolean clientDomainRefinement = true;
    /**
     * Each client toggle starts true, matching its gamerule's default, so features stay available
     * on the client until the server says otherwise.
     */
    private static boolean clientHollowWickerBasket = true;
    private static boolean clientPerfectBody = true;
    private static boolean clientCursedObjectTransform = true;
    private static boolean clientOpenDomain = true;
    private static boolean clientBlackFlash = true;
    private static boolean clientReverseCursedTechnique = true;
    private static boolean clientShrineVisual = true;

    /** Always off, since the Mahito domain visual is not available. */
    public static boolean isMahitoDomainVisualEnabled(GameRules rules) {
        // Returns false whatever rules are passed in.
        return false;
    }

    private static boolean clientMahitoVisual = false;

    public static boolean isClientMahitoVisualEnabled() { return false; }

    public static void setClientMahitoVisual(boolean value) { clientMahitoVisual = value; }

    /**
     * Apply toggle values received from the server.
     */
    public static void setClientData(boolean domainRefinement, boolean wickerBasket,
                                     boolean perfectBody, boolean cursedObjectTransform,
                                     boolean openDomain, boolean blackFlash,
                                     boolean reverseCursedTechnique, boolean shrineVisual,
                                     boolean overhauledProgression) {
        // All nine cached values are replaced in one call, so the caller must supply every toggle
        // each time. The progression length is not part of this set and arrives separately through
        // setClientProgressionLength.
        clientDomainRefinement = domainRefinement;
        clientHollowWickerBasket = wickerBasket;
        clientPerfectBody = perfectBody;
        clientCursedObjectTransform = cursedObjectTransform;
        clientOpenDomain = openDomain;
        clientBlackFlash = blackFlash;
        clientReverseCursedTechnique = reverseCursedTechnique;
        clientShrineVisual = shrineVisual;
        clientOverhauledProgression = overhauledProgression;
    }

    /**
     * These getters only read the client cache; they never look at any GameRules instance.
     */
    public static boolean isClientDomainRefinementEnabled() {
        return clientDomainRefinement;
    }

    public static boolean isClientHollowWickerBasketEnabled() {
        return clientHollowWickerBasket;
    }

    public static boolean isClientPerfectBodyEnabled() {
        return clientPerfectBody;
    }

    public static boolean isClientCursedObjectTransformEnabled() {
        return clientCursedObjectTransform;
    }

    public static boolean isClientOpenDomainEnabled() {
        return clientOpenDomain;
    }

    public static boolean isClientBlackFlashEnabled() {
        return clientBlackFlash;
    }

    public static boolean isClientReverseCursedTechniqueEnabled() {
        return clientReverseCursedTechnique;
    }

    public static boolean isClientShrineVisualEnabled() {
        return clientShrineVisual;
    }

    /** Whether a boolean gamerule is on for this player's world (server-side). */
    public static boolean isEnabled(ServerPlayer player,
                                    GameRules.Key<GameRules.BooleanValue> toggle) {
        // Reads from the player's server, so it is only meaningful on the server side.
        return player.m_20194_().m_129900_().m_46207_(toggle);
    }

    /** Referencing from the mod constructor registers all of the above. */
    public static void init() {}

    /**
     * Static holder only; never instantiated.
     */
    private JslopGamerules() {}
}
