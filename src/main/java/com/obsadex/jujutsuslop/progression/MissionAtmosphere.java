/*
 * Runs extra hostile activity for field operations that are not assassinations, driven by a
 * per-tick call that keeps its counters in an atmosphere compound inside the mission state. The
 * UUIDs of spawned mobs live in the player's rank data under four pursuer slots, four ambient
 * slots and one presence key. Each tick first culls or re-aims the tracked mobs. Then, unless
 * every site is sealed, it turns a counted-down warning into an ambient pack, schedules the next
 * warning away from busy spots, and may manifest one dormant presence. Rolls are seeded from the
 * stored mission seed, so the same state repeats the same draws.
 */
package com.obsadex.jujutsuslop.progression;

import java.util.Random;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/** Field operation atmosphere: ambient packs, return-wave pursuers and a rare dormant presence. */
public final class MissionAtmosphere {
    /**
     * Persistent-data flag carried by the presence while it waits with its AI off; tick clears it
     * when the presence wakes.
     */
    public static final String DORMANT = "jslop_presence_dormant";

    public static boolean eligible(MissionCatalog.Mission mission) {
        return mission != null && mission.fieldOperation() && !mission.assassination();
    }

    /**
     * Creates the atmosphere compound on first use and returns the stored compound itself, so
     * writes persist in the mission state.
     */
    static CompoundTag data(ServerPlayer player) {
        CompoundTag root = MissionOperations.state(player);
        if (!root.m_128441_("atmosphere")) root.m_128365_("atmosphere", new CompoundTag());
        return root.m_128469_("atmosphere");
    }

    /**
     * Clamps the archive to 0..7 and reads that containment mission, preferring its guardians over
     * its enemies; e.g. archive 9 reads containment_7.
     */
    static String[] pool(int archive) {
        MissionCatalog.Mission mission = MissionCatalog.find("containment_" + Math.max(0, Math.min(7, archive)));
        return mission.hasGuardians() ? mission.guardians() : mission.enemies();
    }

    /**
     * Picks a stronger pool: archives 0 and 1 use pool 3, archives 2 and 3 use pool 5, archives 4
     * and 5 use the guardians of containment_6, and 6 or more use those of containment_7.
     */
    static String[] greaterPool(int archive) {
        if (archive < 2) return pool(3);
        if (archive < 4) return pool(5);
        return MissionCatalog.find("containment_" + (archive < 6 ? 6 : 7)).guardians();
    }

    public static void tick(ServerPlayer player, MissionCatalog.Mission mission) {
        if (!eligible(mission)) return;
        CompoundTag data = data(player);
        CompoundTag root = MissionOperations.state(player);
        CompoundTag rank = RankProgression.data(player);
        // One-time setup; XOR with a constant keeps these draws apart from other uses of the same
        // seed.
        if (!data.m_128471_("initialized")) {
            Random initial = new Random(root.m_128454_("seed") ^ 0x37A71CE9L);
            data.m_128379_("initialized", true);
            // Values 0..11 of 0..99, so about 12 missions in 100 plan a presence, due between
            // ticks 1800 and 3600; the first warning comes at 300..500 ticks for retrieval,
            // otherwise at 800..1300.
            data.m_128379_("rarePlanned", initial.nextInt(100) < 12);
            data.m_128405_("rareAt", 1800 + initial.nextInt(1801));
            data.m_128405_("next", mission.retrieval() ? 300 + initial.nextInt(201) : 800 + initial.nextInt(501));
        }
        // age counts tick calls for this mission and drives every timer below.
        int age = data.m_128451_("age") + 1;
        data.m_128405_("age", age);
        // A pursuer is dropped when it is missing, dead, captured by contract, or more than 224
        // blocks (compared squared) from the nearest party member; survivors are re-aimed every
        // 10th tick at speed 1.3.
        for (int slot = 0; slot < 4; slot++) {
            if (!rank.m_128403_("pursuer" + slot)) continue;
            Entity live = RankProgression.missionEntity(player, rank.m_128342_("pursuer" + slot));
            ServerPlayer target = live == null ? player : PartyMissions.nearest(player, live.m_20182_());
            if (!(live instanceof Mob mob) || !mob.m_6084_() || mob.getPersistentData().m_128471_("jslop_contract_captured")
                    || mob.m_20280_(target) > 224 * 224D) remove(player, "pursuer" + slot);
            else if (age % 10 == 0) { mob.m_6710_(target); mob.m_21573_().m_5624_(target, 1.3); }
        }
        // live counts the ambient mobs that survive the same culling at 192 blocks; they are
        // re-aimed every 20th tick, and live caps new packs at the four slots.
        int live = 0;
        for (int slot = 0; slot < 4; slot++) {
            if (!rank.m_128403_("ambient" + slot)) continue;
            Entity entity = RankProgression.missionEntity(player, rank.m_128342_("ambient" + slot));
            ServerPlayer target = entity == null ? player : PartyMissions.nearest(player, entity.m_20182_());
            if (!(entity instanceof Mob mob) || !mob.m_6084_() || mob.getPersistentData().m_128471_("jslop_contract_captured")
                    || mob.m_20280_(target) > 192 * 192D) remove(player, "ambient" + slot);
            else { live++; if (age % 20 == 0) { mob.m_6710_(target); mob.m_21573_().m_5624_(target, 1.15); } }
        }
        if (rank.m_128403_("presence")) {
            Entity entity = RankProgression.missionEntity(player, rank.m_128342_("presence"));
            if (entity instanceof Mob mob && mob.m_6084_() && !mob.getPersistentData().m_128471_("jslop_contract_captured")) {
                // The presence wakes when the anchor comes within 56 blocks of its home or its
                // health falls below the value stored at spawn, meaning it was hurt; waking
                // restores its AI and targets the anchor.
                BlockPos home = BlockPos.m_122022_(data.m_128454_("presenceHome"));
                ServerPlayer anchor = PartyMissions.nearest(player, Vec3.m_82512_(home));
                double distance = anchor.m_20238_(Vec3.m_82512_(home));
                boolean dormant = mob.getPersistentData().m_128471_(DORMANT);
                if (dormant && (distance < 56 * 56D || mob.m_21223_() < data.m_128457_("presenceHealth"))) {
                    mob.getPersistentData().m_128379_(DORMANT, false);
                    mob.m_21557_(false); mob.m_6710_(anchor); data.m_128379_("engaged", true);
                } else if (!dormant && distance > 144 * 144D) {
                    mob.m_6710_(null); mob.m_6703_(null); mob.m_21573_().m_26573_();
                    mob.m_20256_(Vec3.f_82478_); remove(player, "presence"); data.m_128379_("withdrawn", true);
                }
            } else remove(player, "presence");
        }
        // With every site sealed, a pending warning is cancelled and no packs or presence start;
        // the culling above still runs.
        boolean sealed = root.m_128451_("sealed") == root.m_128451_("count");
        if (sealed) { data.m_128405_("warning", 0); return; }
        // A nonzero warning counts down by one each tick, and at 0 the pack chosen with it spawns,
        // so players always get the 60-tick notice first.
        if (data.m_128451_("warning") > 0) {
            data.m_128405_("warning", data.m_128451_("warning") - 1);
            if (data.m_128451_("warning") == 0) {
                // Seeded by the draw number, so each pack rolls differently but repeatably.
                Random random = new Random(root.m_128454_("seed") + data.m_128451_("draw") * 739L);
                // E.g. live 3 and pack 2 give requested = min(1, 2) = 1.
                int requested = Math.min(4 - live, data.m_128451_("pack"));
                int present = PartyScaling.present(player);
                PartyScaling.Split plan = PartyScaling.split(requested, present, 4 - live, false);
                int spawned = plan.bodies();
                for (int index = 0; index < spawned; index++) {
                    // Takes the lowest free ambient slot and stops once all four are taken.
                    int slot = 0; while (slot < 4 && rank.m_128403_("ambient" + slot)) slot++;
                    if (slot == 4) break;
                    // Missions that are not retrievals drop one tier on a coin flip, never below
                    // 0.
                    int tier = Math.max(0, mission.archive() - (mission.retrieval() ? 0 : random.nextBoolean() ? 1 : 0));
                    String[] pool = pool(tier);
                    BlockPos at = player.m_20183_();
                    Mob mob = RankProgression.spawnAt(player, pool[random.nextInt(pool.length)], false, at, true, 14, Integer.MAX_VALUE, 26);
                    if (mob != null) { rank.m_128362_("ambient" + slot, mob.m_20148_());
                        mob.getPersistentData().m_128405_("jslop_mission_site", 200);
                        PartyScaling.assign(mob, requested, spawned, false, present); }
                }
            }
        }
        // Lifetime ambient budget: 14 bodies for retrieval, 8 otherwise; spent only grows.
        int cap = mission.retrieval() ? 14 : 8;
        if (age >= data.m_128451_("next") && data.m_128451_("spent") < cap && live < 4 && quiet(player, root)) {
            Random random = new Random(root.m_128454_("seed") + age * 13L);
            // One roll in four asks for two bodies, clipped to what remains; e.g. with 7 of 8
            // spent the pack is 1.
            int pack = Math.min(cap - data.m_128451_("spent"), random.nextInt(4) == 0 ? 2 : 1);
            data.m_128405_("pack", pack); data.m_128405_("spent", data.m_128451_("spent") + pack);
            data.m_128405_("draw", data.m_128451_("draw") + 1);
            double angle = random.nextDouble() * Math.PI * 2;
            // Stores a point 70 blocks away at a random angle, with offsets truncated to whole
            // blocks.
            data.m_128356_("ambush", player.m_20183_().m_7918_((int)(Math.cos(angle) * 70), 0, (int)(Math.sin(angle) * 70)).m_121878_());
            // Arms the 60-tick warning and sets the next check 400..600 ticks ahead for retrieval,
            // otherwise 1000..1500.
            data.m_128405_("warning", 60); data.m_128405_("next", age + (mission.retrieval() ? 400 + random.nextInt(201) : 1000 + random.nextInt(501)));
            MissionOperations.say(player, "Faint cursed signatures stir nearby.");
        }
        // rareSpent is set before manifest runs, so a placement that fails is never retried.
        if (data.m_128471_("rarePlanned") && !data.m_128471_("rareSpent") && age >= data.m_128451_("rareAt")
                && quiet(player, root) && live <= 2) { data.m_128379_("rareSpent", true); manifest(player, mission); }
    }

    /**
     * Not quiet within 32 blocks of extraction, or within 72 blocks of any site whose node is
     * opened but not yet closed.
     */
    private static boolean quiet(ServerPlayer player, CompoundTag root) {
        if (player.m_20238_(Vec3.m_82512_(BlockPos.m_122022_(root.m_128454_("extraction")))) < 32 * 32) return false;
        for (int index = 0; index < root.m_128451_("count"); index++) {
            if (MissionOperations.node(root, index).m_128471_("opened") && !root.m_128471_("closed" + index)
                    && player.m_20238_(Vec3.m_82512_(MissionOperations.site(root, index))) < 72 * 72D) return false;
        }
        return true;
    }

    /**
     * Tries six points 240 blocks from the player, rejecting any within 160 blocks of extraction
     * (index -1) or of a site. The seed is fixed per mission, so repeated calls test the same
     * points. Returns false when none fits or every spawn fails.
     */
    static boolean manifest(ServerPlayer player, MissionCatalog.Mission mission) {
        CompoundTag data = data(player); CompoundTag root = MissionOperations.state(player);
        Random random = new Random(root.m_128454_("seed") ^ 0x51DEADL);
        for (int attempt = 0; attempt < 6; attempt++) {
            double angle = random.nextDouble() * Math.PI * 2;
            BlockPos at = player.m_20183_().m_7918_((int)(Math.cos(angle) * 240), 0, (int)(Math.sin(angle) * 240));
            boolean clear = true;
            for (int index = -1; index < root.m_128451_("count"); index++) {
                BlockPos site = index < 0 ? BlockPos.m_122022_(root.m_128454_("extraction")) : MissionOperations.site(root, index);
                if (site.m_123331_(at) < 160 * 160D) clear = false;
            }
            if (!clear) continue;
            String[] pool = greaterPool(mission.archive());
            Mob mob = RankProgression.spawnAt(player, pool[random.nextInt(pool.length)], false, at, false, 180);
            // The mob starts with its AI off and the dormant flag set; its home and starting
            // health become the wake-up references read by tick.
            if (mob == null) continue; mob.m_21557_(true); mob.getPersistentData().m_128379_(DORMANT, true);
            mob.getPersistentData().m_128405_("jslop_mission_site", 201);
            PartyScaling.assign(mob, 1, 1, true, PartyScaling.present(player));
            RankProgression.data(player).m_128362_("presence", mob.m_20148_());
            data.m_128356_("presenceHome", mob.m_20183_().m_121878_()); data.m_128350_("presenceHealth", mob.m_21223_());
            // announcedAt lets snapshot report how many ticks have passed since it appeared.
            data.m_128405_("announcedAt", data.m_128451_("age"));
            MissionOperations.say(player, "A monstrous presence has appeared. You are not required to confront it.");
            return true;
        }
        return false;
    }

    /**
     * Forgets the UUID, discards the entity if it is loaded, then clears the key; a missing key
     * does nothing.
     */
    private static void remove(ServerPlayer player, String key) {
        CompoundTag rank = RankProgression.data(player);
        if (!rank.m_128403_(key)) return;
        UUID id = rank.m_128342_(key); Entity live = RankProgression.missionEntity(player, id);
        RankProgression.forget(id); if (live != null) live.m_146870_(); rank.m_128473_(key);
    }

    /** Spawns pursuers about 70 blocks from the player, in the direction of the first site. */
    static void spawnReturnWave(ServerPlayer player, MissionCatalog.Mission mission, int wave) {
        CompoundTag root = MissionOperations.state(player); CompoundTag rank = RankProgression.data(player);
        // No wave is spawned within 48 blocks of extraction.
        if (player.m_20238_(Vec3.m_82512_(BlockPos.m_122022_(root.m_128454_("extraction")))) < 48 * 48) return;
        BlockPos shrine = MissionOperations.site(root, 0);
        // Points from the player toward site 0; when that lies under 30 blocks away, the player's
        // facing is used instead (yaw 0 gives (0, 1), i.e. +z). The center is 70 blocks along that
        // direction.
        double x = shrine.m_123341_() - player.m_20185_(), z = shrine.m_123343_() - player.m_20189_();
        double length = Math.max(1, Math.sqrt(x * x + z * z));
        if (length < 30) { x = -Math.sin(Math.toRadians(player.m_146908_())); z = Math.cos(Math.toRadians(player.m_146908_())); length = 1; }
        BlockPos center = player.m_20183_().m_7918_((int)(x / length * 70), 0, (int)(z / length * 70));
        Random random = new Random(root.m_128454_("seed") + wave * 113L);
        // The free pursuer slots are passed to the split, as ambient spawning passes 4 - live.
        int free = 0; for (int slot = 0; slot < 4; slot++) if (!rank.m_128403_("pursuer" + slot)) free++;
        int present = PartyScaling.present(player); PartyScaling.Split plan = PartyScaling.split(2, present, free, false);
        for (int index = 0; index < plan.bodies(); index++) {
            int slot = 0; while (slot < 4 && rank.m_128403_("pursuer" + slot)) slot++;
            if (slot == 4) break;
            // The first body comes from one archive higher, capped at 7; e.g. archive 7 stays at
            // 7.
            String[] pool = pool(Math.min(7, mission.archive() + (index == 0 ? 1 : 0)));
            Mob mob = RankProgression.spawnAt(player, pool[random.nextInt(pool.length)], false, center, true, 40);
            if (mob != null) { rank.m_128362_("pursuer" + slot, mob.m_20148_());
                mob.getPersistentData().m_128405_("jslop_mission_site", 202);
                PartyScaling.assign(mob, 2, plan.bodies(), false, present); }
        }
    }

    public static void snapshot(ServerPlayer player, CompoundTag packet) {
        // Resets the entry first, so the client gets an empty compound on every early return.
        packet.m_128365_("presence", new CompoundTag());
        // Reads from the party host, falling back to the ambient promotion mission when no mission
        // id resolves.
        player = PartyMissions.host(player);
        CompoundTag rank = RankProgression.data(player); MissionCatalog.Mission mission = MissionCatalog.find(rank.m_128461_("missionId"));
        if (mission == null) mission = PromotionField.ambient(player);
        if (!RankProgression.active(player) || !eligible(mission)) return;
        // On a retrieval after site 0 has closed, and with no presence tracked, the marker is the
        // cargo: at site 0 or at the first loaded pursuer in slot order, with since taken from
        // returnAge.
        if (mission.retrieval() && MissionOperations.state(player).m_128471_("closed0") && !rank.m_128403_("presence")) {
            CompoundTag cargo = new CompoundTag(); cargo.m_128379_("cargo", true);
            cargo.m_128356_("position", MissionOperations.site(MissionOperations.state(player), 0).m_121878_());
            cargo.m_128405_("since", MissionOperations.state(player).m_128451_("returnAge"));
            for (int slot = 0; slot < 4; slot++) if (rank.m_128403_("pursuer" + slot)) {
                Entity pursuer = RankProgression.missionEntity(player, rank.m_128342_("pursuer" + slot));
                if (pursuer != null) { cargo.m_128356_("position", pursuer.m_20183_().m_121878_()); break; } }
            packet.m_128365_("presence", cargo); return;
        }
        // Otherwise reports a loaded, living presence: its position, the ticks since it was
        // announced, and whether it has woken.
        if (!rank.m_128403_("presence")) return; Entity mob = RankProgression.missionEntity(player, rank.m_128342_("presence"));
        if (mob == null || !mob.m_6084_()) return; CompoundTag data = data(player); CompoundTag snapshot = new CompoundTag();
        snapshot.m_128356_("position", mob.m_20183_().m_121878_());
        snapshot.m_128405_("since", data.m_128451_("age") - data.m_128451_("announcedAt"));
        snapshot.m_128379_("engaged", data.m_128471_("engaged")); packet.m_128365_("presence", snapshot);
    }

    private MissionAtmosphere() {}
}
