/*
 * Runs disposable mission dimensions. One shared realm is split into plots, each with its own
 * world border, and each district visit gets a separate level. deploy queues a Deployment in
 * PENDING. Each server tick, serverTick calls advance, which waits for an async terrain survey,
 * preloads chunks with PRELOAD tickets, and then arrive transfers the player and settles their
 * deploymentState. Per-player ticks keep players and mission targets inside the active border and
 * hold chunks with TICKET. Levels placed in CLOSING are unloaded once empty and their directories
 * deleted. Startup removes any leftover directory marked with the DISPOSABLE file, and the static
 * maps are reset on server start and stop.
 */
package com.obsadex.jujutsuslop.progression;

import com.google.gson.JsonElement;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.JsonOps;
import com.obsadex.jujutsuslop.CsmBarrierHandler;
import com.obsadex.jujutsuslop.DecoyEscapeEventHandler;
import com.obsadex.jujutsuslop.csm.CsmDeploymentRegistry;
import com.obsadex.jujutsuslop.csm.CsmNativeTechnique;
import com.obsadex.jujutsuslop.csm.CsmRecallHelper;
import com.obsadex.jujutsuslop.domain.clash.DomainClashes;
import com.obsadex.jujutsuslop.mixin.ProgressionServerAccess;
import com.obsadex.jujutsuslop.rika.RikaLifecycle;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.Util;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundInitializeBorderPacket;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.server.level.progress.ChunkProgressListener;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.storage.DerivedLevelData;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Mission realms are disposable disk caches and are deleted during startup and
 * tick-safe closing.
 */
@Mod.EventBusSubscriber(modid = "jujutsuslop")
public final class MissionInstances { public static final int SIZE = 1000;
    /**
     * Width in blocks of one plot cell; plot centers sit at multiples of it. plotKey maps a
     * position to the nearest center, e.g. x = 9000 gives 9000 + 8192 = 17192, floorDiv 16384 =
     * cell 1, whose center is 16384.
     */
    private static final int PLOT = 16384;
    /**
     * allocate draws cell indices from -120 to 120 on each axis, so 241 * 241 = 58081 distinct
     * plots.
     */
    private static final int PLOT_RANGE = 120;

    /**
     * When USED holds at least this many keys and the realm is idle, collectPlots retires the
     * realm; the next deploy then builds a fresh one through realm().
     */
    private static final int RECYCLE_AFTER = 64;

    /**
     * Key of the saved return-point tag in the player's progression data; hasReturn tests for it
     * and leave removes it after a successful return.
     */
    private static final String RETURN = "instanceReturn";
    /**
     * isInstance matches paths with this prefix under the jujutsuslop namespace; createLevel
     * appends a random UUID to it.
     */
    private static final String PREFIX = "mission/";
    private static final Logger LOG = LogUtils.getLogger();
    /**
     * Chunks pinned per non-realm instance level, such as districts. pin keeps each set equal to
     * the tickets actually held.
     */
    private static final Map<ServerLevel, Set<ChunkPos>> TICKETS = new HashMap<>();
    /**
     * Levels waiting for serverTick to unload them once no players remain; the set is also used at
     * stop to delete their directories.
     */
    private static final Set<ServerLevel> CLOSING = new HashSet<>();
    /**
     * Players currently being moved by transfer; travel lets only these cross into or out of an
     * instance.
     */
    private static final Set<UUID> TRANSFERRING = new HashSet<>();
    /**
     * Marker file written into every instance directory; deleteInstance removes only directories
     * that contain it as a regular file.
     */
    private static final String DISPOSABLE = ".jslop-mission-instance";
    /**
     * Ticket type for the long-lived chunk pins set by pin; it is ordered by the chunk's packed
     * long key.
     */
    private static final TicketType<ChunkPos> TICKET = TicketType.m_9462_("jslop_mission", Comparator.comparingLong(ChunkPos::m_45588_));

    /**
     * Shared mission level holding all plots. It stays null until the first deploy, and again
     * after recycling or a server stop.
     */
    private static ServerLevel realm;
    /**
     * Plot keys handed out since the current realm was created. releasePlot never removes a key,
     * so a key is not reused within one realm; the set is cleared only when the realm is replaced.
     */
    private static final Set<Long> USED = new HashSet<>();

    /**
     * True for the shared realm and for district levels alike, because both are created with the
     * same namespace and prefix.
     */
    public static boolean isInstance(ResourceKey<Level> dimension) {
        return dimension.m_135782_().m_135827_().equals("jujutsuslop") && dimension.m_135782_().m_135815_().startsWith(PREFIX);
    }

    public static boolean hasReturn(ServerPlayer player) {
        return RankProgression.data(player).m_128441_(RETURN);
    }

    /**
     * Only starts preparation and returns at once; the teleport happens ticks later in arrive.
     * Without a catalog mission, the seed comes from the token UUID and the radius from the route
     * (200 on route 1, else 150). With a catalog mission, the seed mixes the player UUID, the
     * mission id and its completion count, so repeat runs land elsewhere. Only non-retrieval field
     * operations ask for 3 sites; everything else asks for 1.
     */
    public static void deploy(ServerPlayer player, List<ServerPlayer> watchers, Runnable arrived, Runnable failed) {
        CompoundTag data = RankProgression.data(player);
        // Stage 1 is shown to the player and the watchers before any world work starts.
        stage(player, watchers, 1);
        MissionCatalog.Mission mission = MissionCatalog.find(data.m_128461_("missionId"));
        long seed = mission == null
                ? data.m_128342_("token").getLeastSignificantBits()
                : MissionOperationRules.seed(player.m_20148_(), mission.id(), PlayerProgression.data(player).m_128469_("operationCompletions").m_128451_(mission.id()));
        int radius = mission == null
                ? (data.m_128451_("route") == 1 ? 200 : 150)
                : (mission.retrieval() ? 450 : 120);
        int siteCount = mission != null && mission.fieldOperation() && !mission.retrieval() ? 3 : 1;
        String terrain = mission == null
                ? PromotionAssignments.terrain(data.m_128451_("next"), data.m_128451_("route"))
                : mission.terrain();
        // Drops the sites of the previous deployment; arrive writes the new set only after the
        // landing succeeds.
        data.m_128473_("drySites");

        try {
            ServerLevel level = realm(player.f_8924_);
            // allocate registers the plot in PLOTS with pending = true, so collectPlots will not
            // reclaim it while the survey runs.
            Plot plot = allocate(seed);
            // The survey runs asynchronously on the executor from Util; advance polls isDone
            // instead of blocking the tick.
            CompletableFuture<MissionSurvey.Result> survey = CompletableFuture.supplyAsync(MissionSurvey.prepare(level, plot.center, seed, terrain, radius, siteCount), Util.m_183991_());
            // PENDING is keyed by player UUID, so it holds at most one deployment per player.
            PENDING.put(player.m_20148_(), new Deployment(player, level, plot, List.copyOf(watchers), arrived, failed, survey));
        } catch (Exception exception) {
            LOG.error("Could not prepare mission realm for {}", player.m_20148_(), exception);
            failed.run();
            settle(player);
        }
    }

    /**
     * True from deploy until advance hands the work to arrive, or until fail or leave drops it.
     */
    public static boolean preparing(ServerPlayer player) {
        return PENDING.containsKey(player.m_20148_());
    }

    /**
     * A player is protected while their arrival ward has not expired, while they have a pending
     * deployment, or while they are a watcher of anyone's. An expired ward entry is removed lazily
     * here.
     */
    public static boolean warded(ServerPlayer player) { Integer until = WARDED.get(player.m_20148_()); if (until != null) { if (player.f_8924_.m_129921_() < until) return true; WARDED.remove(player.m_20148_()); } if (PENDING.containsKey(player.m_20148_())) return true; for (Deployment work : PENDING.values()) if (work.watchers.contains(player)) return true; return false; }

    /**
     * Insertion-ordered, so serverTick advances deployments in the order they were requested.
     */
    private static final Map<UUID, Deployment> PENDING = new LinkedHashMap<>();

    /**
     * Maps a player UUID to the server tick at which their arrival ward ends. ARRIVAL_WARD is 200
     * ticks, which is 10 seconds at 20 ticks per second.
     */
    private static final Map<UUID, Integer> WARDED = new HashMap<>(); private static final int ARRIVAL_WARD = 200;

    /**
     * Runs at highest priority so other handlers see the cancellation. Sources in the checked
     * damage tag are never blocked. A warded player's incoming attacks are cancelled, and a player
     * who attacks someone gives up their own arrival ward early.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void ward(LivingAttackEvent event) { if (event.getSource().m_269533_(DamageTypeTags.f_268738_)) return; if (event.getEntity() instanceof ServerPlayer player && warded(player)) event.setCanceled(true); else if (event.getSource().m_7639_() instanceof ServerPlayer attacker) WARDED.remove(attacker.m_20148_()); }

    /**
     * Loading stages go 1 (queued), 2 (surveyed), 3 (chunks ready) and 4 (arrived). The player is
     * skipped in the watcher loop so they never get the same stage twice.
     */
    private static void stage(ServerPlayer player, List<ServerPlayer> watchers, int stage) {
        RankProgression.loadingStage(player, stage);
        for (ServerPlayer watcher : watchers) if (watcher != player) RankProgression.loadingStage(watcher, stage);
    }

    /**
     * Acts only while deploymentState is "preparing", so the first call decides the state and
     * later calls do nothing. The state becomes "ready" if the assignment is still active and
     * "failed" otherwise, and the current result text is copied as the error.
     */
    private static void settle(ServerPlayer player) {
        CompoundTag data = RankProgression.data(player);
        if (!data.m_128461_("deploymentState").equals("preparing")) return;
        data.m_128359_("deploymentState", RankProgression.active(player) ? "ready" : "failed");
        data.m_128359_("deploymentError", data.m_128461_("result"));
        PlayerProgression.sync(player);
    }

    /**
     * Works in two phases across ticks: first it waits for the survey and requests preloads, then
     * it waits until every preloaded chunk is loaded. age counts calls, so PREPARE_TIMEOUT of 1800
     * is 90 seconds at 20 ticks per second.
     */
    private static void advance(Deployment work) {
        ServerPlayer player = work.player;
        if (++work.age > PREPARE_TIMEOUT) { fail(work, "Mission terrain preparation timed out"); return; }
        if (work.result == null) {
            if (!work.survey.isDone()) return;
            // An exception from join is logged and leaves result null, which the next line turns
            // into a failure.
            try { work.result = work.survey.join(); } catch (Exception exception) { LOG.error("Mission survey failed", exception); }
            if (work.result == null) { fail(work, "No safe mission landing found"); return; }
            // A lone site gets a 3-chunk preload radius; with several sites each gets radius 2.
            // The landing always gets 2.
            int siteRadius = work.result.sites().size() == 1 ? 3 : 2;
            preload(work.level, work.plot, new ChunkPos(work.result.landing()), 2);
            for (BlockPos site : work.result.sites()) preload(work.level, work.plot, new ChunkPos(site), siteRadius);
            // Returns after requesting preloads, so the load check starts on the next tick.
            stage(player, work.watchers, 2);
            return;
        }
        // Each preloaded square must be fully loaded, e.g. radius 2 means 5 * 5 = 25 chunks. Any
        // chunk still missing returns, and the check is retried next tick.
        ServerChunkCache chunks = work.level.m_7726_();
        for (Map.Entry<ChunkPos, Integer> entry : work.plot.preload.entrySet()) {
            ChunkPos chunk = entry.getKey();
            int radius = entry.getValue();
            for (int x = -radius; x <= radius; ++x) for (int z = -radius; z <= radius; ++z)
                if (chunks.m_7131_(chunk.f_45578_ + x, chunk.f_45579_ + z) == null) return;
        }
        stage(player, work.watchers, 3);
        // Removed from PENDING before arrive, so an error inside arrive cannot make serverTick
        // advance it again.
        PENDING.remove(player.m_20148_());
        arrive(work);
    }

    /**
     * Runs on the server thread once all terrain is loaded. The finally block always releases the
     * preload tickets and settles the deployment state, whichever path is taken.
     */
    private static void arrive(Deployment work) {
        ServerPlayer player = work.player;
        ServerLevel level = work.level;
        Plot plot = work.plot;
        CompoundTag data = RankProgression.data(player);
        try {
            BlockPos planned = work.result.landing();
            // The planned landing is grounded again against the real loaded terrain, because the
            // survey only planned it.
            BlockPos landing = MissionDryRoutes.ground(level, planned.m_123341_(), planned.m_123343_());

            // Sites are stored as packed longs under keys "site0", "site1" and so on, the form
            // centerMissionBorder reads back.
            CompoundTag sites = new CompoundTag();
            for (int i = 0; i < work.result.sites().size(); i++) {
                sites.m_128356_("site" + i, work.result.sites().get(i).m_121878_());
            }

            // The plot's border starts at PLOT - 512 wide around the plot center. Here it is moved
            // to the middle of the mission area and set to SIZE.
            centerMissionBorder(plot.border, landing, sites);
            plot.border.m_61917_(SIZE);
            plot.border.m_61952_(64);
            plot.border.m_61939_(0.0D);

            // If the grounded spot fails safe, MissionTerrain.clearing searches for another; a
            // null result ends the deployment.
            if (!safe(level, landing)) {
                landing = MissionTerrain.clearing(level, landing, 8, 12, Integer.MAX_VALUE);
            }
            if (landing == null) {
                fail(work, "No safe mission landing found");
                return;
            }

            // The landing and sites are written to player data only after a usable landing is
            // confirmed.
            data.m_128365_("drySites", sites);
            data.m_128347_("x", landing.m_123341_() + 0.5D);
            data.m_128347_("y", landing.m_123342_());
            data.m_128347_("z", landing.m_123343_() + 0.5D);
            data.m_128359_("dimension", level.m_46472_().m_135782_().toString());
            data.m_128356_("plot", plot.key);
            // The return point must be saved while the player is still at their pre-mission
            // position. If the transfer is refused, the tag is removed so leave does not send them
            // back.
            saveReturn(player);
            if (!transfer(player, level, landing.m_123341_() + 0.5D, landing.m_123342_(), landing.m_123343_() + 0.5D, player.m_146908_(), player.m_146909_())) {
                data.m_128473_(RETURN);
                fail(work, "Transfer into the mission realm was refused");
                return;
            }

            // Clearing pending lets collectPlots reclaim the plot once nobody occupies it.
            plot.pending = false;
            pin(level, plot.pins, Set.of(new ChunkPos(landing)));
            stage(player, work.watchers, 4);
            work.arrived.run();
        } catch (Exception exception) {
            LOG.error("Could not deploy {} into mission plot", player.m_20148_(), exception);
            plot.pending = false;
            work.failed.run();
        } finally {
            releasePreload(level, plot);
            settle(player);
        }
    }

    /**
     * Removes the work from PENDING and frees the plot before running the failed callback, then
     * settles the state.
     */
    private static void fail(Deployment work, String reason) {
        LOG.warn("Mission deployment for {} failed: {}", work.player.m_20148_(), reason);
        PENDING.remove(work.player.m_20148_());
        releasePlot(work.level, work.plot);
        work.failed.run();
        settle(work.player);
    }

    /**
     * Keeps only the largest radius requested per chunk. A larger request swaps the ticket: e.g.
     * radius 2 then 3 on the same chunk removes the radius-2 ticket and adds radius 3, and a later
     * request for 2 is ignored.
     */
    private static void preload(ServerLevel level, Plot plot, ChunkPos chunk, int radius) {
        if (plot.preload.getOrDefault(chunk, -1) >= radius) return;
        Integer previous = plot.preload.put(chunk, radius);
        if (previous != null) level.m_7726_().m_8438_(PRELOAD, chunk, previous, chunk);
        level.m_7726_().m_8387_(PRELOAD, chunk, radius, chunk);
    }

    /**
     * Each ticket is removed with the same radius it was added with, which preload records in the
     * map.
     */
    private static void releasePreload(ServerLevel level, Plot plot) {
        for (Map.Entry<ChunkPos, Integer> entry : plot.preload.entrySet()) level.m_7726_().m_8438_(PRELOAD, entry.getKey(), entry.getValue(), entry.getKey());
        plot.preload.clear();
    }

    /**
     * District levels get a 4096-block border centered on the origin.
     */
    private static final int DISTRICT_SIZE = 64 * 64;

    private static final TicketType<ChunkPos> PRELOAD = TicketType.m_9462_("jslop_mission_preload", Comparator.comparingLong(ChunkPos::m_45588_));

    private static final int PREPARE_TIMEOUT = 1800;

    /**
     * Rebuilds the realm lazily when there is none, or when the server no longer maps its key to
     * this object. USED and PLOTS are cleared because they describe the old realm's plots.
     */
    private static ServerLevel realm(MinecraftServer server) throws IOException {
        if (realm == null || server.m_129880_(realm.m_46472_()) != realm) {
            RegistryOps<JsonElement> ops = RegistryOps.m_255058_(JsonOps.INSTANCE, server.m_206579_());
            LevelStem source = server.m_206579_().m_175515_(Registries.f_256862_).m_123013_(LevelStem.f_63971_);
            realm = createLevel(server, source, ops);
            USED.clear();
            PLOTS.clear();
        }
        return realm;
    }

    private static final java.util.Map<Long, Plot> PLOTS = new java.util.HashMap<>();

    /**
     * Draws from a Random seeded with the mission seed, so the same seed always tries the same
     * cells in the same order. A repeated seed still gets a distinct plot, because rejected draws
     * continue the sequence until USED accepts a new key.
     */
    private static Plot allocate(long seed) {
        Random random = new Random(seed);
        long key;
        do {
            int x = random.nextInt(PLOT_RANGE * 2 + 1) - PLOT_RANGE;
            int z = random.nextInt(PLOT_RANGE * 2 + 1) - PLOT_RANGE;
            key = ChunkPos.m_45589_(x, z);
        } while (!USED.add(key));
        Plot plot = new Plot(key);
        PLOTS.put(key, plot);
        return plot;
    }

    /**
     * Adds half a plot before dividing, so cell boundaries fall midway between centers. E.g. x =
     * -8193 gives -1, floorDiv -1, in cell -1 (center -16384); x = -8192 gives 0, in cell 0.
     */
    private static long plotKey(double x, double z) {
        int blockX = (int) Math.floor(x) + PLOT / 2;
        int blockZ = (int) Math.floor(z) + PLOT / 2;
        return ChunkPos.m_45589_(Math.floorDiv(blockX, PLOT), Math.floorDiv(blockZ, PLOT));
    }

    /**
     * Positions in the realm use their plot's own border; any other level, or a realm position
     * with no live plot, uses the level's own border.
     */
    public static WorldBorder border(Level level, BlockPos position) { if (level == realm) { Plot plot = PLOTS.get(plotKey(position.m_123341_(), position.m_123343_())); if (plot != null) return plot.border; } return level.m_6857_(); }

    static long partition(BlockPos position) { return plotKey(position.m_123341_(), position.m_123343_()); }

    /**
     * Returns early if the plot is already gone, so fail, leave and collectPlots can all call it.
     * Preload tickets and pins are released, and objective protection for the key is dropped.
     */
    private static void releasePlot(ServerLevel level, Plot plot) {
        if (PLOTS.remove(plot.key) == null) return;
        releasePreload(level, plot);
        pin(level, plot.pins, Set.of());
        MissionObjectiveProtection.release(level, plot.key); }

    /**
     * Each call makes a new level under PREFIX plus a random UUID. Its directory and marker file
     * exist before the level is built, so a crash still leaves a cache that startup can delete.
     * The level is then put in the server's world map and a load event is posted.
     */
    private static ServerLevel createLevel(MinecraftServer server, LevelStem source, RegistryOps<JsonElement> ops) throws IOException {
        ResourceKey<Level> key = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("jujutsuslop", PREFIX + UUID.randomUUID()));
        ProgressionServerAccess access = (ProgressionServerAccess) server;
        Path directory = access.jslop$storage().m_197394_(key);
        Files.createDirectories(directory);
        Files.writeString(directory.resolve(DISPOSABLE), "Disposable Jujutsu Slop mission dimension\n");

        // Encoding the stem to JSON and parsing it back yields a new LevelStem object for this
        // level.
        JsonElement encoded = LevelStem.f_63970_.encodeStart(ops, source).getOrThrow(false, LOG::error);
        LevelStem stem = LevelStem.f_63970_.parse(ops, encoded).getOrThrow(false, LOG::error);
        ServerLevel level = new ServerLevel(server, access.jslop$executor(), access.jslop$storage(), new DerivedLevelData(server.m_129910_(), server.m_129910_().m_5996_()), key, stem, new ChunkProgressListener() {
            public void m_7647_(ChunkPos pos) {}

            public void m_5511_(ChunkPos pos, ChunkStatus status) {}

            public void m_9662_() {}

            public void m_7646_() {}
        }, false, BiomeManager.m_47877_(server.m_129783_().m_7328_()), List.of(), false, server.m_129783_().m_288231_());

        // markWorldsDirty makes the server pick up the changed world map.
        server.forgeGetWorldMap().put(key, level);
        server.markWorldsDirty();
        MinecraftForge.EVENT_BUS.post(new LevelEvent.Load(level));
        return level;
    }

    /**
     * Builds a fresh district level for each visit after saving the return point. On failure, a
     * level that was already created is queued in CLOSING so it gets unloaded and deleted.
     */
    public static boolean enterDistrict(ServerPlayer player) {
        MinecraftServer server = player.f_8924_;

        CompoundTag data = RankProgression.data(player);
        data.m_128379_("districtVisit", true);
        saveReturn(player);

        ServerLevel level = null;
        try {
            RegistryOps<JsonElement> ops = RegistryOps.m_255058_(JsonOps.INSTANCE, server.m_206579_());
            LevelStem source = RiverDistrict.template(server, ops);
            level = createLevel(server, source, ops);
            data.m_128359_("dimension", level.m_46472_().m_135782_().toString());
            level.m_6857_().m_61949_(0.0D, 0.0D);
            level.m_6857_().m_61917_(DISTRICT_SIZE);
            level.m_6857_().m_61952_(64);
            RiverDistrict.prepare(player, level);
            return true;
        } catch (Exception exception) {
            LOG.error("Could not prepare district instance for {}", player.m_20148_(), exception);
            if (level != null) CLOSING.add(level);
            return false;
        }
    }

    /**
     * Stores position, rotation and respawn settings under RETURN, then writes the player's data
     * to disk at once, so the return point survives a crash while the player is away.
     */
    static void saveReturn(ServerPlayer player) {
        CompoundTag data = new CompoundTag();
        data.m_128359_("dimension", player.m_9236_().m_46472_().m_135782_().toString());
        data.m_128347_("x", player.m_20185_());
        data.m_128347_("y", player.m_20186_());
        data.m_128347_("z", player.m_20189_());
        data.m_128350_("yaw", player.m_146908_());
        data.m_128350_("pitch", player.m_146909_());
        data.m_128359_("respawnDimension", player.m_8963_().m_135782_().toString());
        if (player.m_8961_() != null) data.m_128356_("respawnPosition", player.m_8961_().m_121878_());
        data.m_128350_("respawnAngle", player.m_8962_());
        data.m_128379_("respawnForced", player.m_8964_());
        RankProgression.data(player).m_128365_(RETURN, data);

        ((ProgressionServerAccess) player.f_8924_).jslop$playerStorage().m_78433_(player);
    }

    /**
     * Spreads party members around the landing by the golden angle (about 2.4 radians per index).
     * Each retry turns a further 0.7 radians, and the distance cycles 2.5, 4, 5.5. E.g. index 1,
     * attempt 0 gives offsets round(-1.84) = -2 and round(1.69) = 2. A spot must be within 4
     * blocks of the landing height and pass safe; after 12 failed tries the landing itself is
     * used.
     */
    static BlockPos arrival(ServerLevel level, BlockPos landing, int index) {
        for (int attempt = 0; attempt < 12; ++attempt) {
            double angle = index * 2.399963D + attempt * 0.7D;
            double distance = 2.5D + attempt % 3 * 1.5D;
            int x = landing.m_123341_() + (int) Math.round(Math.cos(angle) * distance);
            int z = landing.m_123343_() + (int) Math.round(Math.sin(angle) * distance);
            level.m_46745_(new BlockPos(x, landing.m_123342_(), z));
            BlockPos dry = MissionDryRoutes.ground(level, x, z);
            if (Math.abs(dry.m_123342_() - landing.m_123342_()) <= 4 && safe(level, dry)) return dry;
        }
        return landing;
    }

    /**
     * The target coordinates are written to data even when the spot is unsafe and the method
     * returns false without moving the player. A successful transfer pins the arrival chunk in
     * this level's TICKETS set.
     */
    static boolean completeDistrict(ServerPlayer player, ServerLevel level, BlockPos position) {
        CompoundTag data = RankProgression.data(player);
        data.m_128347_("x", position.m_123341_() + 0.5D);
        data.m_128347_("y", position.m_123342_());
        data.m_128347_("z", position.m_123343_() + 0.5D);
        if (!safe(level, position)) return false;
        boolean transferred = transfer(player, level, position.m_123341_() + 0.5D, position.m_123342_(), position.m_123343_() + 0.5D, 180.0F, 0.0F);
        if (transferred) pin(level, TICKETS.computeIfAbsent(level, ignored -> new HashSet<>()), Set.of(new ChunkPos(position)));
        return transferred;
    }

    /**
     * Centers the border on the bounding box of the landing and every "site" entry, plus 0.5 for
     * the block center. E.g. landing x 10 with site x values 30 and -6 gives (-6 + 30) / 2 + 0.5 =
     * 12.5.
     */
    static void centerMissionBorder(WorldBorder border, BlockPos landing, CompoundTag sites) {
        int minimumX = landing.m_123341_();
        int maximumX = minimumX;
        int minimumZ = landing.m_123343_();
        int maximumZ = minimumZ;
        for (String key : sites.m_128431_()) {
            if (!key.startsWith("site")) continue;
            BlockPos site = BlockPos.m_122022_(sites.m_128454_(key));
            minimumX = Math.min(minimumX, site.m_123341_());
            maximumX = Math.max(maximumX, site.m_123341_());
            minimumZ = Math.min(minimumZ, site.m_123343_());
            maximumZ = Math.max(maximumZ, site.m_123343_());
        }
        border.m_61949_((minimumX + maximumX) / 2.0D + 0.5D, (minimumZ + maximumZ) / 2.0D + 0.5D);
    }

    /**
     * The block below must give a sturdy top face and hold no fluid, and the feet and head blocks
     * must both pass the same empty-block check.
     */
    private static boolean safe(ServerLevel level, BlockPos position) {
        return level.m_8055_(position.m_7495_()).m_60783_(level, position.m_7495_(), Direction.UP)
                && level.m_6425_(position.m_7495_()).m_76178_()
                && level.m_8055_(position).m_60795_()
                && level.m_8055_(position.m_7494_()).m_60795_();
    }

    /**
     * Marks the player in TRANSFERRING so travel does not cancel the move, and clears the mark in
     * finally even if something throws. Returns false when the player did not end up in the target
     * level. On success it resets motion and fall distance, and sends the border for the exact
     * position, which for the realm is the plot's border.
     */
    static boolean transfer(ServerPlayer player, ServerLevel level, double x, double y, double z, float yaw, float pitch) {
        TRANSFERRING.add(player.m_20148_());
        try {
        // Departure hooks and domain-effect removal run only when the level actually changes.
        if (player.m_284548_() != level) {
            RikaLifecycle.depart(player);
            DomainClashes.depart(player);
            player.m_21195_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
        }
        player.m_8127_();
        player.m_8999_(level, x, y, z, yaw, pitch);
        if (player.m_284548_() != level) return false;
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0.0F;
        if (isInstance(level.m_46472_())) {
            // Each arrival in any instance level starts a fresh ward of ARRIVAL_WARD ticks.
            WARDED.put(player.m_20148_(), player.f_8924_.m_129921_() + ARRIVAL_WARD);
            player.m_20095_();
        }
        player.f_8906_.m_9829_(new ClientboundInitializeBorderPacket(border(level, BlockPos.m_274561_(x, y, z))));
            return true;
        } finally {
            TRANSFERRING.remove(player.m_20148_());
        }
    }

    /**
     * Uses the saved dimension only if it exists and is not an instance. A malformed id throws
     * IllegalArgumentException, and that case, like a missing tag, falls back to the server's main
     * level.
     */
    public static ServerLevel returnLevel(ServerPlayer player) {
        CompoundTag data = RankProgression.data(player).m_128469_(RETURN);
        try {
            ServerLevel level = player.f_8924_.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(data.m_128461_("dimension"))));
            if (level != null && !isInstance(level.m_46472_())) return level;
        } catch (IllegalArgumentException ignored) {
        }
        return player.f_8924_.m_129783_();
    }

    /**
     * Saved coordinates apply only when returnLevel resolved the saved dimension. After a
     * fallback, a position taken from the fallback level is used instead.
     */
    public static Vec3 returnPosition(ServerPlayer player) {
        CompoundTag data = RankProgression.data(player).m_128469_(RETURN);
        ServerLevel level = returnLevel(player);
        if (data.m_128461_("dimension").equals(level.m_46472_().m_135782_().toString())) return new Vec3(data.m_128459_("x"), data.m_128459_("y"), data.m_128459_("z"));
        return Vec3.m_82539_(level.m_220360_());
    }

    /**
     * Tears down in order: district preparation, any pending deployment and its plot, party state,
     * and debrief. Summons are recalled while the player is still inside. The instance level they
     * used is queued for closing, except the shared realm, whose plots collectPlots reclaims. Only
     * then is the player moved back and their respawn restored.
     */
    public static void leave(ServerPlayer player) {
        CompoundTag data = RankProgression.data(player);
        RiverDistrict.cancelPreparation(player);
        Deployment pending = PENDING.remove(player.m_20148_());
        if (pending != null) releasePlot(pending.level, pending.plot);
        PartyMissions.forget(player);
        data.m_128473_("districtVisit");
        MissionDebrief.clear(player);
        if (hasReturn(player) && isInstance(player.m_9236_().m_46472_())) recallSummons(player);
        if (data.m_128441_("dimension")) try {
            ResourceKey<Level> instance = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(data.m_128461_("dimension")));
            ServerLevel level = player.f_8924_.m_129880_(instance);
            // The realm is never queued here, because other players' plots may still live in it.
            if (level != null && level != realm && isInstance(instance)) CLOSING.add(level);
        } catch (IllegalArgumentException ignored) {
        }
        if (!RankProgression.active(player)) data.m_128473_("plot");
        // A dead player keeps the RETURN tag; the respawn handler calls leave again, and the
        // transfer happens then.
        if (!hasReturn(player) || !player.m_6084_()) return;
        CompoundTag tag = data.m_128469_(RETURN);
        ServerLevel level = returnLevel(player);
        Vec3 position = returnPosition(player);
        if (!transfer(player, level, position.f_82479_, position.f_82480_, position.f_82481_, tag.m_128457_("yaw"), tag.m_128457_("pitch"))) return;
        // The respawn point is restored only if it currently points into an instance, so a respawn
        // set elsewhere during the mission is kept.
        if (isInstance(player.m_8963_())) {
            ResourceKey<Level> respawnDimension = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(tag.m_128461_("respawnDimension")));
            player.m_9158_(respawnDimension, tag.m_128441_("respawnPosition") ? BlockPos.m_122022_(tag.m_128454_("respawnPosition")) : null, tag.m_128457_("respawnAngle"), tag.m_128471_("respawnForced"), false);
        }
        data.m_128473_(RETURN);
        MissionSummons.restore(player);
        ((ProgressionServerAccess) player.f_8924_).jslop$playerStorage().m_78433_(player);
    }

    /**
     * Gathers registry-deployed entities plus every entity in the player's level into one set, so
     * none is handled twice. Entities in another dimension, dead ones, and ones with a promotion
     * contract tag are skipped. The rest take one of three recall routes, chosen by ownership
     * tags.
     */
    private static void recallSummons(ServerPlayer player) {
        DecoyEscapeEventHandler.interruptForTechniqueSwitch(player);
        CsmBarrierHandler.interruptForTechniqueSwitch(player);
        Set<Entity> summons = new HashSet<>(CsmDeploymentRegistry.deployedEntities(player));
        for (Entity summon : player.m_284548_().m_8583_()) summons.add(summon);
        for (Entity summon : summons) {
            CompoundTag persistent = summon.getPersistentData();
            if (summon.m_9236_() != player.m_9236_() || !summon.m_6084_()
                    || persistent.m_128403_("jslop_promotion_contract")) continue;
            if (player.m_20149_().equals(persistent.m_128461_("JSLOP_CSM_OWNER"))
                    && !persistent.m_128461_("JSLOP_CSM_RECORD_ID").isEmpty()) {
                CsmNativeTechnique.recallAutoReturn(player, summon);
            } else if (persistent.m_128471_("CSM_DEPLOYED")
                    && player.m_20149_().equals(persistent.m_128461_("OWNER_UUID"))) {
                CsmRecallHelper.recallTrackedSpirit(player, summon);
            } else {
                MissionSummons.recall(player, summon);
            }
        }
    }

    /**
     * Runs only inside an instance, and only for players on an active assignment, in debrief,
     * visiting a district, or acting as a party companion. In the realm the plot comes from the
     * stored "plot" key if present, otherwise from the player's position.
     */
    public static void tick(ServerPlayer player) {
        boolean companion = PartyMissions.companion(player);
        if (!(RankProgression.active(player) || MissionDebrief.active(player)
                || RiverDistrict.visiting(player) || companion)
                || !isInstance(player.m_9236_().m_46472_())) return;
        ServerLevel level = player.m_284548_();
        CompoundTag data = RankProgression.data(player);
        Plot plot = level == realm
                ? PLOTS.get(data.m_128441_("plot") ? data.m_128454_("plot") : plotKey(player.m_20185_(), player.m_20189_()))
                : null;
        WorldBorder border = plot != null ? plot.border : level.m_6857_();
        // The plot border is resent every 100 ticks, because the client tracks only one border.
        if (plot != null && player.f_19797_ % 100 == 0) {
            player.f_8906_.m_9829_(new ClientboundInitializeBorderPacket(border));
        }

        // Keeps the player at least 2 blocks inside the border. If clamping moved them, they are
        // teleported to the clamped x and z and their motion and fall distance are reset.
        double x = Mth.m_14008_(player.m_20185_(), border.m_61955_() + 2.0D, border.m_61957_() - 2.0D);
        double z = Mth.m_14008_(player.m_20189_(), border.m_61956_() + 2.0D, border.m_61958_() - 2.0D);
        if (x != player.m_20185_() || z != player.m_20189_()) {
            player.f_8906_.m_9774_(x, player.m_20186_(), z, player.m_146908_(), player.m_146909_());
            player.m_20256_(Vec3.f_82478_);
            player.f_19789_ = 0.0F;
        }

        // Companions are only contained. Everyone else does target work every 10 ticks.
        if (companion || player.f_19797_ % 10 != 0) return;
        Set<ChunkPos> wanted = new HashSet<>();
        // Each live mission target is pulled back 2 blocks inside the border, and its chunk is
        // added to the wanted set.
        for (String key : RankProgression.targetKeys()) {
            if (!data.m_128403_(key)) continue;
            Entity target = RankProgression.missionEntity(player, data.m_128342_(key));
            if (target == null) continue;
            double containedX = Mth.m_14008_(target.m_20185_(), border.m_61955_() + 2.0D, border.m_61957_() - 2.0D);
            double containedZ = Mth.m_14008_(target.m_20189_(), border.m_61956_() + 2.0D, border.m_61958_() - 2.0D);
            if (containedX != target.m_20185_() || containedZ != target.m_20189_()) {
                target.m_6021_(containedX, target.m_20186_(), containedZ);
            }
            wanted.add(target.m_146902_());
        }
        for (Entity summon : level.m_8583_()) if (MissionSummons.owned(player, summon)) wanted.add(summon.m_146902_());
        // Realm players pin through their plot's set; players in other instances share that
        // level's TICKETS set.
        pin(level, plot != null ? plot.pins : TICKETS.computeIfAbsent(level, ignored -> new HashSet<>()), wanted);
    }

    /**
     * Adds tickets for newly wanted chunks and removes them for chunks no longer wanted, then
     * makes held equal to wanted. Every ticket uses level 2, so additions and removals match.
     */
    private static void pin(ServerLevel level, Set<ChunkPos> held, Set<ChunkPos> wanted) {
        for (ChunkPos chunk : wanted) if (!held.contains(chunk)) level.m_7726_().m_8387_(TICKET, chunk, 2, chunk);
        for (ChunkPos chunk : held) if (!wanted.contains(chunk)) level.m_7726_().m_8438_(TICKET, chunk, 2, chunk);
        held.clear();
        held.addAll(wanted);
    }

    @SubscribeEvent
    public static void travel(EntityTravelToDimensionEvent event) {
        if (TRANSFERRING.contains(event.getEntity().m_20148_())) return;
        if (isInstance(event.getDimension()) || isInstance(event.getEntity().m_9236_().m_46472_())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) leave(player);
    }

    @SubscribeEvent
    public static void serverTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        for (Deployment work : List.copyOf(PENDING.values())) {
            if (PENDING.get(work.player.m_20148_()) != work) continue;
            if (work.player.m_9232_() || !work.player.m_6084_()
                    || !RankProgression.active(work.player) || work.level != realm) {
                PENDING.remove(work.player.m_20148_());
                releasePlot(work.level, work.plot);
                continue;
            }
            advance(work);
        }

        // Plot collection runs every 20 server ticks, and only while a realm exists.
        if (realm != null && event.getServer().m_129921_() % 20 == 0) collectPlots(event.getServer());
        for (ServerLevel instance : List.copyOf(CLOSING)) {
            // A level is closed only when no players are in it; otherwise it stays queued and is
            // retried next tick.
            if (!instance.m_6907_().isEmpty()) continue;
            MissionObjectiveProtection.release(instance);
            Set<ChunkPos> held = TICKETS.remove(instance);
            if (held != null) pin(instance, held, Set.of());
            try {
                instance.f_8564_ = false;
                MinecraftServer server = instance.m_7654_();
                if (server.forgeGetWorldMap().remove(instance.m_46472_()) != null) server.markWorldsDirty();
                instance.m_7726_().m_201915_();
                instance.m_7726_().m_201698_(() -> true, false);
                // Let pending chunk work drain for up to 5 ms before checking whether the level can close.
                long deadline = System.nanoTime() + 5_000_000L;
                while (System.nanoTime() < deadline && instance.m_7726_().m_8466_()) {
                }
                // If these checks fail, the level stays in CLOSING and the whole sequence repeats
                // next tick.
                if (!instance.m_7726_().f_8325_.m_201907_() && server.m_18696_() <= 0) {
                    MinecraftForge.EVENT_BUS.post(new LevelEvent.Unload(instance));
                    instance.close();
                    CLOSING.remove(instance);
                    // A failed delete is not fatal: the marker file stays, and startup removes the
                    // directory later.
                    try { deleteInstance(instance.m_7654_(), ((ProgressionServerAccess) instance.m_7654_()).jslop$storage().m_197394_(instance.m_46472_())); } catch (IOException cleanupError) { LOG.warn("Mission cache retained for cleanup on next startup: {}", instance.m_46472_().m_135782_(), cleanupError); }
                }
            } catch (IOException exception) {
                LOG.error("Could not close mission instance {}", instance.m_46472_().m_135782_(), exception);
            }
        }
    }

    /**
     * A plot counts as occupied if a player stands in it in the realm, or if an active, debriefing
     * or companion player still has it stored. Unoccupied plots that are no longer pending are
     * released.
     */
    private static void collectPlots(MinecraftServer server) {
        java.util.Set<Long> occupied = new java.util.HashSet<>();
        for (ServerPlayer occupant : server.m_6846_().m_11314_()) {
            if (occupant.m_284548_() == realm) occupied.add(plotKey(occupant.m_20185_(), occupant.m_20189_()));
            CompoundTag occupantData = RankProgression.data(occupant);
            if (occupantData.m_128441_("plot") && (RankProgression.active(occupant)
                    || MissionDebrief.active(occupant)
                    || PartyMissions.companion(occupant))) occupied.add(occupantData.m_128454_("plot"));
        }
        for (Plot plot : java.util.List.copyOf(PLOTS.values())) if (!plot.pending && !occupied.contains(plot.key)) releasePlot(realm, plot);

        // The realm is recycled only when no plots or deployments remain, at least RECYCLE_AFTER
        // keys were used, and it has no players.
        if (PLOTS.isEmpty() && PENDING.isEmpty() && USED.size() >= RECYCLE_AFTER && realm.m_6907_().isEmpty()) {
            LOG.info("Recycling mission realm {} after {} plots", realm.m_46472_().m_135782_(), USED.size());
            CLOSING.add(realm);
            realm = null;
            USED.clear();
        }
    }

    /**
     * Parent directory of every mission instance: dimensions/jujutsuslop/mission under the
     * server's world path.
     */
    private static Path cacheRoot(MinecraftServer server) {
        return server.m_129843_(LevelResource.f_78182_).toAbsolutePath().normalize()
                .resolve("dimensions").resolve("jujutsuslop").resolve("mission");
    }

    /**
     * Deletes only a direct child of the cache root whose name has the lowercase UUID form, and
     * throws for anything else. It returns quietly if the directory or its marker is missing, and
     * refuses symlinks or real paths that resolve outside the root. Entries are deleted in reverse
     * path order, so files go before the directories that hold them.
     */
    private static void deleteInstance(MinecraftServer server, Path directory) throws IOException {
        Path root = cacheRoot(server);
        Path target = directory.toAbsolutePath().normalize();
        if (!target.getParent().equals(root)
                || !target.getFileName().toString().matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")) {
            throw new IOException("Refusing non-mission cache path: " + target);
        }
        if (!Files.exists(target) || !Files.isRegularFile(target.resolve(DISPOSABLE), LinkOption.NOFOLLOW_LINKS)) return;
        if (Files.isSymbolicLink(target) || !target.toRealPath().getParent().equals(root.toRealPath())) {
            throw new IOException("Refusing redirected mission cache path: " + target);
        }
        try (Stream<Path> paths = Files.walk(target)) {
            for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(path);
        }
    }

    @SubscribeEvent
    public static void startup(ServerAboutToStartEvent event) {
        RankProgression.clearRuntime();
        PartyMissions.clearRuntime();
        TICKETS.clear();
        CLOSING.clear();
        TRANSFERRING.clear();
        WARDED.clear();
        realm = null;
        USED.clear();
        PLOTS.clear();
        PENDING.clear();
        Path root = cacheRoot(event.getServer());
        if (!Files.isDirectory(root)) return;
        try (Stream<Path> directories = Files.list(root)) {
            for (Path directory : directories.toList()) try {
                deleteInstance(event.getServer(), directory);
            } catch (IOException exception) {
                LOG.warn("Could not remove disposable mission cache {}", directory, exception);
            }
        } catch (IOException exception) {
            LOG.warn("Could not inspect mission cache", exception);
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        for (ServerLevel level : java.util.List.copyOf(CLOSING)) {
            try {
                deleteInstance(event.getServer(), ((ProgressionServerAccess) event.getServer()).jslop$storage().m_197394_(level.m_46472_()));
            } catch (IOException exception) {
                LOG.warn("Disposable cache will be retried at next startup", exception);
            }
        }
        RankProgression.clearRuntime();
        TICKETS.clear();
        CLOSING.clear();
        TRANSFERRING.clear();
        realm = null;
        USED.clear();
        PLOTS.clear();
        PENDING.clear();
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        MinecraftServer server = event.getServer();
        for (ServerPlayer player : List.copyOf(server.m_6846_().m_11314_())) {
            RankProgression.cancel(player, "Assignment closed: server stopping.");
        }
        PENDING.clear();
        for (ServerLevel level : server.m_129785_()) {
            if (isInstance(level.m_46472_())) CLOSING.add(level);
        }
        for (ServerLevel instance : CLOSING) server.forgeGetWorldMap().put(instance.m_46472_(), instance);
        server.markWorldsDirty();
    }

    /**
     * One realm cell. key packs the cell indices, and center is the cell index times PLOT at y 0.
     * The border starts 15872 blocks wide (PLOT - 512) around the center, and pending stays true
     * until arrive finishes or fails.
     */
    private static final class Plot {
        final long key;
        final BlockPos center;
        final WorldBorder border = new WorldBorder();
        final Set<ChunkPos> pins = new HashSet<>();
        final Map<ChunkPos, Integer> preload = new HashMap<>();
        boolean pending = true;

        Plot(long key) {
            this.key = key;
            this.center = new BlockPos(ChunkPos.m_45592_(key) * PLOT, 0, ChunkPos.m_45602_(key) * PLOT);
            this.border.m_61949_(center.m_123341_() + 0.5D, center.m_123343_() + 0.5D);
            this.border.m_61917_(PLOT - 512.0D);
        }
    }

    /**
     * Preparation state for one player's deployment. result is filled once the survey completes,
     * and age counts the advance calls toward PREPARE_TIMEOUT.
     */
    private static final class Deployment {
        final ServerPlayer player;
        final ServerLevel level;
        final Plot plot;
        final List<ServerPlayer> watchers;
        final Runnable arrived;
        final Runnable failed;
        final CompletableFuture<MissionSurvey.Result> survey;
        MissionSurvey.Result result;
        int age;

        Deployment(ServerPlayer player, ServerLevel level, Plot plot, List<ServerPlayer> watchers, Runnable arrived, Runnable failed, CompletableFuture<MissionSurvey.Result> survey) {
            this.player = player;
            this.level = level;
            this.plot = plot;
            this.watchers = watchers;
            this.arrived = arrived;
            this.failed = failed;
            this.survey = survey;
        }
    }

    /**
     * Static-only holder; never instantiated.
     */
    private MissionInstances() {
    }
}
