/*
 * Runs a multi-site mission from setup to extraction, keeping its state in an operation roster tag
 * inside the player's rank data. prepare must run first: it seeds the roster, picks one or three
 * sites from the stored dry-site candidates and builds their landmarks. tick then moves each site
 * through opening, a warning countdown, a spawned wave, optional reinforcements or a flank, and a
 * channeled seal. Wave enemies sit in eighteen shared slots, wave0 to wave17, tagged with their
 * site index; spawn fills them, collect prunes them, and alive, enemyNear and close read them.
 * Once every site is sealed, channeling at the extraction point completes the mission.
 */
package com.obsadex.jujutsuslop.progression;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/** Multi-objective mission data, activation, enemy waves and retrieval completion. */
public final class MissionOperations {
    /**
     * Returns false when a candidate key is missing or no clearing is found. The roster is
     * attached to the rank data before it is filled, so it is already stored when this fails
     * partway.
     */
    static boolean prepare(ServerPlayer player, MissionCatalog.Mission mission) {
        CompoundTag roster = new CompoundTag();
        RankProgression.data(player).m_128365_("operation", roster);
        // The seed combines the player's UUID, the mission id and this mission's completion count
        // from the progression data.
        roster.m_128356_("seed", MissionOperationRules.seed(player.m_20148_(),
                mission.id(), PlayerProgression.data(player).m_128469_("operationCompletions").m_128451_(mission.id())));
        // -1 matches no site index, so node copies no flat fields until some site is marked
        // active.
        roster.m_128405_("activeSite", -1);
        // Retrieval and plain missions use one site and field operations use three; for example, a
        // field operation fills site0 to site2 below.
        roster.m_128405_("count", mission.retrieval() ? 1 : mission.fieldOperation() ? 3 : 1);
        roster.m_128379_("containment", mission.kind().equals("CONTAINMENT"));
        // The player's position at preparation becomes the extraction point, stored as a packed
        // long.
        roster.m_128356_("extraction", player.m_20183_().m_121878_());
        // The Random is built from the stored seed, so the infestation flank choice comes from the
        // same seed as the rest of the roster.
        Random choice = new Random(roster.m_128454_("seed"));
        roster.m_128379_("flankPlanned", mission.kind().equals("INFESTATION") && choice.nextBoolean());
        CompoundTag candidates = RankProgression.data(player).m_128469_("drySites");
        for (int i = 0; i < roster.m_128451_("count"); i++) {
            if (!candidates.m_128441_("site" + i)) return false;
            BlockPos selected = BlockPos.m_122022_(candidates.m_128454_("site" + i));
            // A dry landmark site is used only if it passes the loaded check with 16 and the area
            // check with 12. Otherwise a clearing search around the candidate runs, and it may
            // return null.
            BlockPos dry = MissionLandmarks.findSite(player.m_284548_(), selected);
            if (dry != null && MissionDryRoutes.loaded(player.m_284548_(), dry, 16)
                    && MissionDryRoutes.area(player.m_284548_(), dry, 12)) selected = dry;
            else selected = MissionTerrain.clearing(player.m_284548_(), selected, 12, 28, Integer.MAX_VALUE);
            if (selected == null) return false;
            roster.m_128356_("site" + i, selected.m_121878_());
        }
        // The extraction landmark is built at the player's position with index 0 and a true flag,
        // before any site structures.
        MissionLandmarks.build(player.m_284548_(), player.m_20183_(), mission.terrain(), 0, true);
        for (int i = 0; i < roster.m_128451_("count"); i++) {
            // Retrieval sites get a grand ritual site and a journey display; the other kinds get a
            // landmark built with their site index.
            if (mission.retrieval()) { RitualSites.buildGrand(player.m_284548_(), site(roster, i), mission.terrain());
                RetrievalJourney.display(player, site(roster, i)); }
            else MissionLandmarks.build(player.m_284548_(), site(roster, i), mission.terrain(), i, false);
        }
        return true;
    }

    /**
     * Creates the per-site sub-tag nodeN on first use. The tag is then read back from the roster,
     * so writes through the returned tag persist across ticks.
     */
    static CompoundTag node(CompoundTag roster, int site) {
        String key = "node" + site;
        if (!roster.m_128441_(key)) {
            CompoundTag value = new CompoundTag();
            // The active site inherits the flat per-site fields stored on the roster.
            if (roster.m_128451_("activeSite") == site) {
                for (String each : new String[] { "warning", "age", "reinforced", "spawned", "channel" })
                    if (roster.m_128441_(each)) value.m_128365_(each, roster.m_128423_(each).m_6426_());
            }
            roster.m_128365_(key, value);
        }
        return roster.m_128469_(key);
    }

    /**
     * An empty roster means prepare never filled this mission's data, so the mission is cancelled
     * without penalty.
     */
    public static void tick(ServerPlayer player, MissionCatalog.Mission mission) {
        CompoundTag roster = state(player);
        if (roster.m_128456_()) { RankProgression.cancel(player, "Redeploy this older commission.", false); return; }
        MissionAtmosphere.tick(player, mission);
        // collect returns -1 only after it has cancelled the mission, so nothing more may run this
        // tick.
        if (collect(player, mission) < 0) return;
        int total = roster.m_128451_("count");
        // Every 10 ticks each participant sees wisps at the extraction point and at every site,
        // with closed sites flagged.
        if (player.f_19797_ % 10 == 0) for (ServerPlayer guide : PartyMissions.participants(player)) { MissionLandmarks.wisps(guide, BlockPos.m_122022_(roster.m_128454_("extraction")), false, true);
            for (int i = 0; i < total; i++) MissionLandmarks.wisps(guide, site(roster, i), roster.m_128471_("closed" + i), false); }
        if (mission.retrieval()) RetrievalJourney.tick(player, mission);
        // With all sites sealed, only extraction runs. Each tick adds the number of channelers
        // within 4 of the exit and resets to 0 when none are there; two channelers add 2 per tick
        // and reach EXTRACT_TICKS twice as fast.
        if (roster.m_128451_("sealed") == total) {
            BlockPos exit = BlockPos.m_122022_(roster.m_128454_("extraction"));
            int channelers = PartyMissions.channelers(player, exit, 4);
            roster.m_128405_("channel", channelers > 0 ? roster.m_128451_("channel") + channelers : 0);
            if (roster.m_128451_("channel") >= MissionOperationRules.EXTRACT_TICKS) RegularMissions.complete(player, mission); return; }
        // Each unsealed site advances independently on every tick.
        for (int i = 0; i < total; i++) {
            if (roster.m_128471_("closed" + i)) continue;
            CompoundTag data = node(roster, i);
            BlockPos active = site(roster, i);
            // A site stays dormant until any participant comes within 52 blocks of it.
            if (!data.m_128471_("opened")) {
                if (!PartyMissions.anyNear(player, active, 52)) continue;
                // The warning is set to 81 and decremented on the same tick, so the wave spawns on
                // the 81st tick counting the opening one.
                data.m_128379_("opened", true); data.m_128405_("warning", 81);
                say(player, "Site " + (i + 1) + ": signatures forming.");
                PartyMissions.sound(player, SoundEvents.f_11736_, .35F, .65F);
            }
            if (data.m_128451_("warning") > 0) {
                data.m_128405_("warning", data.m_128451_("warning") - 1);
                if (data.m_128451_("warning") == 0) {
                    // Field operations fill to a pack size taken from the archive. Other kinds
                    // spawn their whole enemy list in exact composition, with guardians anchoring
                    // when present.
                    int fillTo = mission.fieldOperation() ? MissionOperationRules.packSize(mission.archive()) : mission.enemies().length;
                    // A failed spawn cancels the mission without penalty unless it is a retrieval.
                    if (!spawn(player, mission, active, fillTo, !mission.fieldOperation(), mission.hasGuardians(), i)
                            && !mission.retrieval()) { RankProgression.cancel(player,
                            "No safe space for this encounter. Returned without penalty.", false); return; }
                    // This is set even when a retrieval spawn came up short, because retrieval
                    // failures don't cancel.
                    data.m_128379_("spawned", true);
                }
                // Warning ticks end here, so age only starts counting once the wave exists.
                continue;
            }
            // Age counts ticks since the wave spawned; it drives both the reinforcement and the
            // flank timing.
            data.m_128405_("age", data.m_128451_("age") + 1);
            // Retrieval sites have no reinforcements, flanks or channeling here.
            if (mission.retrieval()) continue;
            // Containment reinforces every 600 ticks, at most twice.
            if (mission.kind().equals("CONTAINMENT") && data.m_128451_("age") % 600 == 0
                    && data.m_128451_("reinforced") < 2 && spawn(player, mission, active, 1, false, false, i))
                data.m_128405_("reinforced", data.m_128451_("reinforced") + 1);
            // A planned flank is scheduled once a site has been active for 240 ticks.
            if (roster.m_128471_("flankPlanned") && !roster.m_128471_("flankDone") && !roster.m_128441_("flankSite")
                    && data.m_128451_("age") >= 240) { roster.m_128405_("flankSite", i); roster.m_128405_("flankWarning", 120);
                say(player, "Site " + (i + 1) + ": flanking signatures approaching in six seconds."); }
            // Counts living wave entities tagged with this site.
            int remaining = alive(player, i);
            // Containment only needs the area around the site clear.
            boolean containedWave = mission.kind().equals("CONTAINMENT") ? !enemyNear(player, active, 10) : remaining == 0;
            // Non-field missions close as soon as their wave is dead, with no channeling. The
            // spawned flag stops a site from closing before any wave existed.
            if (!mission.fieldOperation() && remaining == 0 && data.m_128471_("spawned")) { close(player, roster, i); continue; }
            // Channeling is blocked at the site whose flank warning is still counting down.
            boolean ambushPending = roster.m_128441_("flankSite") && roster.m_128451_("flankSite") == i && roster.m_128451_("flankWarning") > 0;
            int channelers = containedWave && !ambushPending ? PartyMissions.channelers(player, active, 4) : 0;
            // The counter drops to 0 on any tick with no channelers, so sealing needs unbroken
            // presence; more channelers raise it faster.
            data.m_128405_("channel", channelers > 0 ? data.m_128451_("channel") + channelers : 0);
            if (!mission.retrieval() && data.m_128451_("channel") >= MissionOperationRules.SEAL_TICKS) close(player, roster, i);
        }
        // The flank countdown runs once per tick after the site loop. When it hits 0, flankDone is
        // set even if the site is already closed, so the flank fires at most once. Two enemies
        // spawn offset 36 blocks on x and z from the site.
        if (roster.m_128451_("flankWarning") > 0) {
            roster.m_128405_("flankWarning", roster.m_128451_("flankWarning") - 1);
            if (roster.m_128451_("flankWarning") == 0) {
                int site = roster.m_128451_("flankSite"); roster.m_128379_("flankDone", true);
                if (!roster.m_128471_("closed" + site)) spawn(player, mission, site(roster, site).m_7918_(36, 0, 36), 2, false, false, site);
            }
        }
    }

    /**
     * Scans all 18 wave slots. Missing, dead or other-site entities don't count.
     */
    static int alive(ServerPlayer player, int site) { int live = 0; CompoundTag progress = RankProgression.data(player);
        for (int i = 0; i < 18; i++) if (progress.m_128403_("wave" + i)) { Entity entity = RankProgression.missionEntity(player, progress.m_128342_("wave" + i));
            if (entity != null && entity.m_6084_() && entity.getPersistentData().m_128451_("jslop_mission_site") == site) live++; }
        return live; }

    /**
     * close is only reached for sites not yet flagged closed, because tick skips closed sites, so
     * sealed grows by exactly one per site.
     */
    private static void close(ServerPlayer player, CompoundTag roster, int site) {
        PartyMissions.sound(player, SoundEvents.f_144243_, .6F, .8F); BlockPos seal = site(roster, site);
        var mission = MissionCatalog.find(RankProgression.data(player).m_128461_("missionId"));
        if (mission != null && mission.retrieval()) RitualSites.recover(player.m_284548_(), seal);
        player.m_284548_().m_8767_(ParticleTypes.f_123810_, seal.m_123341_() + .5,
                seal.m_123342_() + 1, seal.m_123343_() + .5, 32, 2, .8, 2, .025);
        // Sealing a containment site discards the enemies still assigned to it.
        if (roster.m_128471_("containment")) { CompoundTag progress = RankProgression.data(player); for (int i = 0; i < 18; i++)
            if (progress.m_128403_("wave" + i)) { Entity entity = RankProgression.missionEntity(player, progress.m_128342_("wave" + i));
                if (entity != null && entity.getPersistentData().m_128451_("jslop_mission_site") == site) { RankProgression.forget(entity.m_20148_());
                    entity.m_146870_(); progress.m_128473_("wave" + i); } } }
        roster.m_128379_("closed" + site, true); roster.m_128405_("sealed", roster.m_128451_("sealed") + 1);
        // The node channel is reset, and the rank data's done field mirrors the sealed count.
        node(roster, site).m_128405_("channel", 0); RankProgression.data(player).m_128405_("done", roster.m_128451_("sealed"));
        // The final seal switches to the extraction prompt; tick sees sealed equal to count from
        // then on.
        say(player, roster.m_128451_("sealed") == roster.m_128451_("count") ? "Objectives secured. Crouch at extraction to return."
                : mission != null && mission.retrieval() ? "Relic " + (site + 1) + " recovered." : "Site " + (site + 1) + " sealed.");
    }

    /** Spawns enemies into free wave slots around center and reports whether the full amount was placed. */
    static boolean spawn(ServerPlayer player, MissionCatalog.Mission mission, BlockPos center, int fill,
            boolean exactComposition, boolean guardianAnchor, int site) {
        // free counts empty slots before anything spawns, and the party split uses it to decide
        // how many bodies fit.
        CompoundTag roster = state(player); CompoundTag progress = RankProgression.data(player); int created = 0, free = 0;
        for (int i = 0; i < 18; i++) if (!progress.m_128403_("wave" + i)) free++;
        int active = PartyScaling.present(player), requested = fill; PartyScaling.Split split = PartyScaling.split(requested, active, free, exactComposition);
        // Exact composition keeps the requested count; otherwise the split's body count is the
        // target.
        fill = exactComposition ? requested : split.bodies();
        // The seed mixes in the site's draw counter and the site index. The counter is bumped
        // after every call, so repeated spawns at one site draw differently.
        Random random = new Random(roster.m_128454_("seed") + node(roster, site).m_128451_("draw") * 7919L + site * 104729L);
        ArrayList<Integer> createdSlots = new ArrayList<>();
        for (int i = 0; i < 18 && created < fill; i++) { if (progress.m_128403_("wave" + i)) continue;
            // Exact composition takes enemies in list order by created, so fill must not exceed
            // the enemy list length. With guardianAnchor, the first body is a random guardian.
            String type = exactComposition ? mission.enemies()[created]
                    : guardianAnchor && created == 0 ? mission.guardians()[random.nextInt(mission.guardians().length)]
                    : mission.enemies()[random.nextInt(mission.enemies().length)];
            // Cavern sites cap the spawn height just above the site.
            Mob mob = RankProgression.spawnAt(player, type, false, center, true, 24,
                    mission.terrain().equals("CAVERN") && site != 99 ? center.m_123342_() + 2 : Integer.MAX_VALUE);
            // Fallback tries each other distinct enemy or guardian type in shuffled order until
            // one places.
            if (mob == null && !exactComposition) { ArrayList<String> candidates = new ArrayList<>(
                    Arrays.asList(mission.enemies())); if (mission.hasGuardians()) candidates.addAll(Arrays.asList(mission.guardians()));
                Collections.shuffle(candidates, random);
                for (String candidate : new LinkedHashSet<>(candidates)) { if (candidate.equals(type)) continue;
                    mob = RankProgression.spawnAt(player, candidate, false, center, true, 24,
                            mission.terrain().equals("CAVERN") && site != 99 ? center.m_123342_() + 2 : Integer.MAX_VALUE);
                    if (mob != null) break; } }
            // As a last resort, placement is recovered for the original type with the same radius
            // and height cap.
            if (mob == null) mob = RankProgression.recoverPlacement(player, type, false, center, 24,
                    mission.terrain().equals("CAVERN") && site != 99 ? center.m_123342_() + 2 : Integer.MAX_VALUE);
            // The first body that cannot be placed ends the loop, leaving created below fill.
            if (mob == null) break; mob.getPersistentData().m_128405_("jslop_mission_site", site);
            PartyScaling.assign(mob, requested, fill, exactComposition, active);
            // Each placed mob's UUID goes into its slot, and the slot is remembered for rollback.
            progress.m_128362_("wave" + i, mob.m_20148_()); createdSlots.add(i); created++; }
        node(roster, site).m_128405_("draw", node(roster, site).m_128451_("draw") + 1);
        // Retrievals keep a partial wave but still report the shortfall as false.
        if (created == fill || mission.retrieval()) return created == fill;
        // A partial wave is rolled back outside retrievals.
        for (int slot : createdSlots) { UUID id = progress.m_128342_("wave" + slot); Entity rejected = RankProgression.missionEntity(player, id);
            RankProgression.forget(id); if (rejected != null) rejected.m_146870_(); progress.m_128473_("wave" + slot); }
        return false;
    }

    /** Removes defeated wave enemies, retargets living Mobs and returns the living count, or -1 after cancelling. */
    private static int collect(ServerPlayer player, MissionCatalog.Mission mission) {
        // Entities that are missing, not a Mob, or no longer matched to the player count as lost.
        CompoundTag progress = RankProgression.data(player); int live = 0;
        for (int i = 0; i < 18; i++) { String key = "wave" + i; if (!progress.m_128403_(key)) continue;
            Entity entity = RankProgression.missionEntity(player, progress.m_128342_(key));
            if (entity instanceof Mob mob && RankProgression.matches(player, mob)) {
                mob.getPersistentData();
                if (RankProgression.defeated(mob)) {
                    RankProgression.forget(mob.m_20148_()); mob.m_146870_(); progress.m_128473_(key);
                } else { live++; if (player.f_19797_ % 40 == 0) {
                    LivingEntity focus = PartyMissions.focus(player, mob, 128);
                    if (focus != null && mob.m_5448_() != focus) mob.m_6710_(focus); } } }
            else {
                // A lost target cancels the mission; retrievals just drop the slot.
                if (!mission.retrieval()) { RankProgression.cancel(player, "An assigned target was lost. No completion reward was issued."); return -1; }
                RankProgression.forget(progress.m_128342_(key)); progress.m_128473_(key); } }
        return live;
    }

    /** Whether any living wave enemy is within radius of center. */
    private static boolean enemyNear(ServerPlayer player, BlockPos center, int radius) {
        // Compares squared distance strictly against radius squared; radius 10 means under 100.
        CompoundTag progress = RankProgression.data(player);
        for (int i = 0; i < 18; i++) if (progress.m_128403_("wave" + i)) {
            Entity entity = RankProgression.missionEntity(player, progress.m_128342_("wave" + i));
            if (entity != null && entity.m_6084_() && entity.m_20238_(Vec3.m_82512_(center)) < radius * radius) return true;
        }
        return false;
    }

    /**
     * Unlike enemyNear, the bound here is inclusive.
     */
    private static boolean near(ServerPlayer player, BlockPos site, int radius) {
        return player.m_20238_(Vec3.m_82512_(site)) <= radius * radius; }

    static void say(ServerPlayer player, String text) { PartyMissions.say(player, text); }
    /**
     * Returns an empty tag when no operation is stored, which is the case tick checks for.
     */
    static CompoundTag state(ServerPlayer player) { return RankProgression.data(player).m_128469_("operation"); }
    /**
     * Unpacks the site position stored as a long by prepare.
     */
    static BlockPos site(CompoundTag roster, int site) { return BlockPos.m_122022_(roster.m_128454_("site" + site)); }
    private MissionOperations() { }
}
