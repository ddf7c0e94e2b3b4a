/*
 * Runs a per-player server-side session that catches the player's owned frame entities, freezes
 * them at sector targets and records them into a route, then moves the player along that route one
 * frame per tick. Sessions live in SESSIONS keyed by player UUID: begin or notePortalRaycast
 * creates one, holdFrame and recordFrame feed it from entity hooks, tick consumes the route, and
 * finish tears it down. A portal-only session does nothing until a portal raycast route is
 * captured, and it may end by teleporting the player through that portal. Camera packets keep the
 * owning client in step at start, after each step and at the end.
 */
package com.obsadex.jujutsuslop.projection;

import com.obsadex.jujutsuslop.domain.spatial.JjcPortalCompatibility;
import com.obsadex.jujutsuslop.domain.spatial.PortalSpatialContext;
import com.obsadex.jujutsuslop.network.ModNetwork;
import com.obsadex.jujutsuslop.network.PacketProjectionCamera;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.LogicAttackProcedure;
import net.mcreator.jujutsucraft.procedures.ReturnEntitySizeProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

import qouteall.imm_ptl.core.api.PortalAPI;

@Mod.EventBusSubscriber(modid = "jujutsuslop")
public final class AlternateProjection {
    /**
     * Plain HashMap with no locking; every method here reads and writes it directly, so all access
     * stays on whichever thread fires these hooks and events.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    /**
     * skillExit removes the value instead of setting false, so the next read on that thread falls
     * back to the initial false.
     */
    private static final ThreadLocal<Boolean> SKILL_EXECUTING = ThreadLocal.withInitial(() -> false);
    /**
     * Persistent-data keys: ALTERNATE marks any frame a session has adopted, LEADER the single
     * spawned leader copy, and TRAIL frames recorded into the route; holdFrame hides adopted
     * frames that carry neither LEADER nor TRAIL.
     */
    private static final String ALTERNATE = "jslop_alternate_frame";
    private static final String LEADER = "jslop_projection_leader";
    private static final String TRAIL = "jslop_projection_trail";

    private AlternateProjection() {}

    /**
     * The constructor captures the level, the team name, the starting target, portalOnly and the
     * steering baseline, and none of these are refreshed later.
     */
    private static final class Session {
        final ServerPlayer player;
        final ServerLevel level;
        final String teamName;
        /**
         * Sent in every camera packet; cancel only acts when given this id, so a request tied to
         * an earlier session of the same player is ignored.
         */
        final UUID id = UUID.randomUUID();
        final ProjectionRoute<Entity> route = new ProjectionRoute<>();
        final ProjectionTravelSafety safety = new ProjectionTravelSafety();
        final ProjectionSteeringRules steering;
        /**
         * Entity ids already added to the route; a false result from add skips duplicates, and its
         * size caps steering sampling in begin at 20.
         */
        final HashSet<Integer> recorded = new HashSet<>();
        /**
         * Everything finish must discard, including the spawned leader.
         */
        final ArrayList<Entity> frames = new ArrayList<>();
        Entity leader;
        /**
         * Starts at the player's position and then follows the last recorded frame; holdFrame uses
         * it as a fallback origin and send uses it as the camera end.
         */
        Vec3 target;
        PortalSpatialContext portalRoute;
        Vec3 sourcePortalHit;
        final boolean portalOnly;

        Session(ServerPlayer player) {
            this.player = player;
            level = player.m_284548_();
            teamName = player.m_5446_().getString();
            target = player.m_20182_();
            // Fixed at creation: a session started while settings are disabled sends no camera
            // packet in begin and only proceeds once a portal route arrives.
            portalOnly = !ProjectionSettings.enabled(player);
            steering = new ProjectionSteeringRules(player.f_19797_, player.m_146908_(), player.m_146909_());
        }
    }

    /**
     * Ends the player's session when they dodge, returning the camera to first person.
     */
    public static void interruptForDodge(ServerPlayer player) {
        // Ends with first person set, which also clears PRESS_Z in finish.
        Session s = SESSIONS.get(player.m_20148_());
        if (s != null) finish(s, true);
    }

    public static boolean active(ServerPlayer player) { return SESSIONS.containsKey(player.m_20148_()); }
    public static boolean skillExecuting() { return SKILL_EXECUTING.get(); }
    public static void skillEnter() { SKILL_EXECUTING.set(true); }
    public static void skillExit() { SKILL_EXECUTING.remove(); }
    public static void cancel(ServerPlayer player, UUID id) {
        Session s = SESSIONS.get(player.m_20148_());
        if (s != null && s.id.equals(id)) finish(s);
    }

    /**
     * Shifts a copy of the player's box by the candidate point minus the player's current
     * coordinates, adjusts it by 1.0E-5, and needs all three level checks to pass; the last one
     * fails as soon as m_186434_ yields any element.
     */
    private static boolean clear(Session s, double x, double y, double z) {
        ServerPlayer p = s.player;
        AABB box = p.m_20191_().m_82386_(x - p.m_20185_(), y - p.m_20186_(), z - p.m_20189_()).m_82406_(1.0E-5);
        return s.level.m_46805_(BlockPos.m_274561_(x, y, z))
                && s.level.m_6857_().m_61935_(box) && !s.level.m_186434_(p, box).iterator().hasNext();
    }

    /**
     * Runs ProjectionTerrain.travel with clear as the probe for each candidate point; the overload
     * below also passes a distance, which callers take from safety.movementBudget.
     */
    private static ProjectionTerrain.Result travel(Session s, Vec3 from, Vec3 to) {
        return ProjectionTerrain.travel(from.f_82479_, from.f_82480_, from.f_82481_, to.f_82479_, to.f_82480_, to.f_82481_,
                (x, y, z) -> clear(s, x, y, z));
    }

    private static ProjectionTerrain.Result travel(Session s, Vec3 from, Vec3 to, double distance) {
        return ProjectionTerrain.travel(from.f_82479_, from.f_82480_, from.f_82481_, to.f_82479_, to.f_82480_, to.f_82481_,
                distance, (x, y, z) -> clear(s, x, y, z));
    }

    /**
     * Compares by identity, so only a player's own live tag object matches, not an equal copy.
     */
    public static boolean ownsData(CompoundTag data) {
        return SESSIONS.values().stream().anyMatch(s -> s.player.getPersistentData() == data);
    }

    public static void begin(ServerPlayer player) {
        Session current = SESSIONS.get(player.m_20148_());
        // A repeat call never creates a second session; for an active non-portal session with
        // fewer than 20 recorded frames, PRESS_Z set and cnt3 zero, it only adds a steering
        // sample.
        if (current != null) {
            if (!current.portalOnly && current.recorded.size() < 20 && player.getPersistentData().m_128471_("PRESS_Z")
                    && player.getPersistentData().m_128459_("cnt3") == 0.0)
                current.steering.sample(player.f_19797_, player.m_146908_(), player.m_146909_());
            return;
        }
        if (!ProjectionSettings.hasTechnique(player)) return;
        // A new session needs the technique, cnt1 at zero and m_6084_ true.
        if (player.getPersistentData().m_128459_("cnt1") != 0.0 || !player.m_6084_()) return;
        Session session = new Session(player);
        if (!session.portalOnly) player.getPersistentData().m_128347_("cnt7", 0.0);
        SESSIONS.put(player.m_20148_(), session);
        // Portal-only sessions get their first camera packet later, in notePortalRaycast.
        if (!session.portalOnly) send(session, true);
    }

    public static void notePortalRaycast(PortalSpatialContext context, Vec3 sourceHit) {
        if (context == null || !context.crossedPortal()) return;
        Session owner = null;
        double distance = Double.POSITIVE_INFINITY;
        // Picks the session in the portal's source level whose player gives the smallest m_82557_
        // value against the ray start.
        for (Session session : SESSIONS.values()) {
            if (session.level != context.sourceLevel()) continue;
            double candidate = session.player.m_146892_().m_82557_(context.sourceStart());
            if (candidate < distance) {
                owner = session;
                distance = candidate;
            }
        }
        // With no session there, adopts the nearest player who has the technique, skipping begin's
        // cnt1 and cnt7 handling; a Session is built for each closer candidate and only the last
        // is kept.
        if (owner == null) {
            Session closest = null;
            double closestDistance = Double.POSITIVE_INFINITY;
            for (ServerPlayer candidate : context.sourceLevel().m_6907_()) {
                if (!ProjectionSettings.hasTechnique(candidate)) continue;
                double candidateDistance = candidate.m_146892_().m_82557_(context.sourceStart());
                if (candidateDistance < closestDistance) {
                    closest = new Session(candidate);
                    closestDistance = candidateDistance;
                }
            }
            if (closest != null) {
                owner = closest;
                SESSIONS.put(owner.player.m_20148_(), owner);
                JjcPortalCompatibility.diagnostic("projection_route_session_adopted");
            }
        }
        if (owner == null) {
            JjcPortalCompatibility.diagnostic("projection_route_no_player");
            return;
        }
        // A later raycast overwrites the stored route and hit, so the most recent portal wins.
        owner.portalRoute = context;
        owner.sourcePortalHit = sourceHit;
        if (owner.portalOnly) send(owner, true);
        JjcPortalCompatibility.diagnostic("projection_route_captured");
    }

    /**
     * Only entities with f_46443_ unset resolve. A malformed OWNER_UUID is caught and yields null,
     * and a portal-only session without a route never claims frames.
     */
    private static Session owner(Entity entity) {
        if (entity == null || entity.m_9236_().f_46443_) return null;
        String raw = entity.getPersistentData().m_128461_("OWNER_UUID");
        if (raw.isEmpty()) return null;
        try {
            Session s = SESSIONS.get(UUID.fromString(raw));
            if (s == null || s.player.m_9236_() != entity.m_9236_()
                    || s.portalOnly && s.portalRoute == null) return null;
            double entityId = entity.getPersistentData().m_128459_("NameRanged_ranged");
            // The ranged tag must be non-zero and equal the player's NameRanged: 3.0 on both
            // resolves, while 0.0 on both does not.
            return entityId != 0.0 && entityId == s.player.getPersistentData().m_128459_("NameRanged") ? s : null;
        } catch (IllegalArgumentException ex) { return null; }
    }

    /**
     * A true result holds the entity. Burst entities are always held and, when f_46443_ is unset,
     * discarded once f_19797_ reaches 12. Unowned entities still marked ALTERNATE from an ended
     * session are discarded.
     */
    public static boolean holdFrame(Entity entity) {
        if (entity != null && entity.getPersistentData().m_128471_("jslop_projection_burst")) {
            if (!entity.m_9236_().f_46443_ && entity.f_19797_ >= 12) entity.m_146870_();
            return true;
        }
        Session s = owner(entity);
        if (s == null) {
            if (entity != null && !entity.m_9236_().f_46443_ && entity.getPersistentData().m_128471_(ALTERNATE)) {
                entity.m_146870_();
                return true;
            }
            return false;
        }
        entity.getPersistentData().m_128379_(ALTERNATE, true);
        if (entity instanceof ProjectionOwner hidden)
            hidden.jslop$setHiddenAlternateFrame(!entity.getPersistentData().m_128471_(LEADER)
                    && !entity.getPersistentData().m_128471_(TRAIL));
        // Only frames with cnt2 at zero are repositioned, and cnt2 is not changed here, so such a
        // frame is moved and then returns false.
        if (entity.getPersistentData().m_128459_("cnt2") == 0.0) {
            CompoundTag sector = entity.getPersistentData();
            Vec3 target = new Vec3(sector.m_128459_("x_pos"), sector.m_128459_("y_pos"), sector.m_128459_("z_pos"));
            // Before anything is recorded, or when the frame's own spot fails clear, travel starts
            // from the session target rather than the frame.
            Vec3 from = s.recorded.isEmpty() || !clear(s, entity.m_20185_(), entity.m_20186_(), entity.m_20189_())
                    ? s.target : entity.m_20182_();
            ProjectionTerrain.Result travel = travel(s, from, target);
            s.safety.record(travel, target.f_82479_, target.f_82480_, target.f_82481_);
            // Same limit formula that recordFrame stores per route frame: cnt4 of 2 gives 2 * 4 +
            // 16 = 24.
            double nativeLimit = sector.m_128459_("cnt4") * 4 + 16;
            // When safety asks for a limit, the whole trace is redone with the reduced budget
            // instead of trimming the first result.
            if (s.safety.shouldLimit(from.f_82479_, from.f_82480_, from.f_82481_, travel.x(), travel.y(), travel.z(), nativeLimit))
                travel = travel(s, from, target, s.safety.movementBudget(nativeLimit));
            entity.m_6034_(travel.x(), travel.y(), travel.z());
            sector.m_128347_("cnt1", 1.0);
        }
        return entity.getPersistentData().m_128459_("cnt2") != 0.0;
    }

    /**
     * Only owned, non-leader frames with cnt2 set are recorded, each entity id once; they become
     * visible trail frames and the new route target.
     */
    public static void recordFrame(Entity entity) {
        if (entity.getPersistentData().m_128471_("jslop_projection_burst")) return;
        Session s = owner(entity);
        if (s == null || entity.getPersistentData().m_128471_(LEADER)
                || entity.getPersistentData().m_128459_("cnt2") == 0.0 || !s.recorded.add(entity.m_19879_())) return;
        entity.getPersistentData().m_128379_(ALTERNATE, true);
        entity.getPersistentData().m_128379_(TRAIL, true);
        if (entity instanceof ProjectionOwner hidden) hidden.jslop$setHiddenAlternateFrame(false);
        s.frames.add(entity);
        s.route.add(entity, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                entity.getPersistentData().m_128459_("cnt4") * 4 + 16, s.player.f_19797_);
        s.target = entity.m_20182_();
        // Spawns one leader per session, a fresh entity of the recorded frame's type. Copying
        // OWNER_UUID and NameRanged_ranged lets owner() resolve it, and cnt2 at 1.0 keeps
        // holdFrame from repositioning it.
        if (s.leader == null) {
            Entity leader = entity.m_6095_().m_20615_(s.level);
            if (leader != null) {
                leader.getPersistentData().m_128359_("OWNER_UUID", s.player.m_20149_());
                leader.getPersistentData().m_128347_("NameRanged_ranged",
                        entity.getPersistentData().m_128459_("NameRanged_ranged"));
                leader.getPersistentData().m_128347_("cnt2", 1.0);
                leader.getPersistentData().m_128379_(ALTERNATE, true);
                leader.getPersistentData().m_128379_(LEADER, true);
                leader.m_20242_(true);
                leader.m_20331_(true);
                leader.m_20225_(true);
                leader.m_6842_(true);
                if (leader instanceof Mob mob) mob.m_21557_(true);
                leader.m_7678_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), entity.m_146908_(), entity.m_146909_());
                s.level.m_7967_(leader);
                s.leader = leader;
                s.frames.add(leader);
            }
        }
        // Each later frame moves the leader to that frame's position and rotation.
        if (s.leader != null) {
            s.leader.m_146884_(entity.m_20182_());
            s.leader.m_146922_(entity.m_146908_());
            s.leader.m_146926_(entity.m_146909_());
            if (s.leader instanceof LivingEntity living) {
                living.m_5618_(entity.m_146908_());
                living.m_5616_(entity.m_146908_());
            }
        }
    }

    /**
     * Steps a session once per END tick for server players. Precedence groups !enabled &&
     * !portalOnly, so disabled settings end only non-portal sessions; the other failed checks end
     * any session.
     */
    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        Session s = SESSIONS.get(player.m_20148_());
        if (s == null) return;
        if (s.player != player || !player.m_6084_() || player.m_213877_() || !ProjectionSettings.enabled(player)
                && !s.portalOnly || !ProjectionSettings.hasTechnique(player)
                || player.m_21023_(JujutsucraftModMobEffects.PROJECTION_SORCERY.get())) { finish(s); return; }
        // Drops an unrouted portal-only session without finish, so no camera packet or cleanup is
        // sent.
        if (s.portalOnly && s.portalRoute == null) {
            SESSIONS.remove(player.m_20148_());
            return;
        }
        // Any other skill value, or a missing CURSED_TECHNIQUE effect, ends the session and
        // returns to first person.
        if (player.getPersistentData().m_128459_("skill") != 1905.0
                || !player.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get())) { finish(s, true); return; }
        boolean holding = player.getPersistentData().m_128459_("cnt3") > 0.0;
        // A steering violation ends the session, resets skill and puts PROJECTION_SORCERY on the
        // player for 20 ticks.
        if (!s.portalOnly && s.steering.violated()) {
            finish(s);
            player.getPersistentData().m_128347_("skill", 0.0);
            player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.PROJECTION_SORCERY.get(), 20, 0, false, false));
            return;
        }
        // If the player's own spot fails clear, escape looks for a nearby clear point, the player
        // moves there unless it is blocked, and the session ends either way.
        if (!clear(s, player.m_20185_(), player.m_20186_(), player.m_20189_())) {
            ProjectionTerrain.Result recovery = ProjectionTerrain.escape(player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    (x, y, z) -> clear(s, x, y, z));
            if (!recovery.blocked()) player.f_8906_.m_9780_(recovery.x(), recovery.y(), recovery.z(),
                    player.m_146908_(), player.m_146909_(), EnumSet.of(RelativeMovement.X_ROT, RelativeMovement.Y_ROT));
            finish(s);
            return;
        }
        // holding is passed so the route can factor the held input into which frame, if any, is
        // due this tick.
        ProjectionRoute.Frame<Entity> frame = s.route.poll(player.f_19797_, holding);
        if (frame != null) {
            Vec3 from = player.m_20182_();
            // A portal-only session ends with the same penalty when the frame rejects the current
            // position and safety has not adjusted for terrain.
            if (s.portalOnly && !frame.accepts(from.f_82479_, from.f_82480_, from.f_82481_) && !s.safety.terrainAdjusted()) {
                finish(s);
                player.getPersistentData().m_128347_("skill", 0.0);
                player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.PROJECTION_SORCERY.get(), 20, 0, false, false));
                return;
            }
            Vec3 to = new Vec3(frame.x(), frame.y(), frame.z());
            // A true result ends this tick's work, skipping the completion check and the camera
            // update.
            if (AirFreeze.tryContact(player, from, to)) return;
            // Crosses when the step ends within 3 blocks of the source hit (squared 9.0) or the
            // segment hits the first crossed portal.
            if (s.portalRoute != null && s.sourcePortalHit != null
                    && (to.m_82557_(s.sourcePortalHit) <= 9.0
                    || s.portalRoute.crossedPortals().get(0).rayTrace(from, to) != null)) {
                PortalSpatialContext route = s.portalRoute;
                ServerLevel level = route.level();
                Vec3 target = route.position();
                // Repeats the clear test at the destination in the destination level; if blocked,
                // the session ends without teleporting.
                AABB box = player.m_20191_().m_82383_(target.m_82546_(player.m_20182_())).m_82406_(1.0E-5);
                if (!level.m_46805_(BlockPos.m_274446_(target)) || !level.m_6857_().m_61935_(box)
                        || level.m_186434_(player, box).iterator().hasNext()) {
                    JjcPortalCompatibility.diagnostic("projection_route_destination_blocked");
                    finish(s);
                    return;
                }
                CompoundTag data = player.getPersistentData();
                data.m_128347_("old_x", target.f_82479_);
                data.m_128347_("old_y", target.f_82480_);
                data.m_128347_("old_z", target.f_82481_);
                data.m_128347_("cnt5", 20.0);
                // finish runs before the teleport, so the session is already gone when dimension()
                // fires and cannot finish it twice.
                finish(s, true);
                PortalAPI.teleportEntity(player, level, target);
                JjcPortalCompatibility.diagnostic("projection_route_crossed");
                return;
            }
            ProjectionTerrain.Result safe = travel(s, from, to);
            s.safety.record(safe, to.f_82479_, to.f_82480_, to.f_82481_);
            // When limited, the step is retraced with the reduced budget and the frame is handed
            // back to the route with retry so the rest is covered later.
            if (s.safety.shouldLimit(from.f_82479_, from.f_82480_, from.f_82481_, safe.x(), safe.y(), safe.z(), frame.maxDistance())) {
                safe = travel(s, from, to, s.safety.movementBudget(frame.maxDistance()));
                s.route.retry(frame);
            }
            to = new Vec3(safe.x(), safe.y(), safe.z());
            player.f_8906_.m_9780_(to.f_82479_, to.f_82480_, to.f_82481_, player.m_146908_(), player.m_146909_(),
                    EnumSet.of(RelativeMovement.X_ROT, RelativeMovement.Y_ROT));
            // Zeroing motion and f_19789_ stops the step from carrying momentum or building up
            // fall damage.
            player.m_20256_(Vec3.f_82478_);
            player.f_19789_ = 0.0F;
            freezeContacts(player, from, to);
            // Each used frame is discarded, except the leader, which must outlive the route.
            if (frame.value() != s.leader) frame.value().m_146870_();
        }
        // Completion returns to first person; otherwise the camera follows the new target.
        if (s.route.complete()) finish(s, true);
        else send(s, true);
    }

    /**
     * Freezes valid targets the player sweeps through. The radius is (2 + size) / 2, so a size of
     * 1 gives 1.5, and the segment runs at half the player's height.
     */
    private static void freezeContacts(ServerPlayer player, Vec3 from, Vec3 to) {
        double range = (2.0 + ReturnEntitySizeProcedure.execute(player)) / 2.0;
        Vec3 a = from.m_82520_(0.0, player.m_20206_() * 0.5, 0.0);
        Vec3 b = to.m_82520_(0.0, player.m_20206_() * 0.5, 0.0);
        for (LivingEntity target : player.m_9236_().m_45976_(LivingEntity.class,
                new AABB(a, b).m_82400_(range))) {
            // Skips the player, dead targets, targets LogicAttackProcedure rejects, targets with
            // select set, and targets already under PROJECTION_SORCERY or INFINITY_EFFECT.
            if (target == player || !target.m_6084_() || !LogicAttackProcedure.execute(player.m_9236_(), player, target)
                    || target.getPersistentData().m_128459_("select") != 0.0
                    || target.m_21023_(JujutsucraftModMobEffects.PROJECTION_SORCERY.get())
                    || target.m_21023_(JujutsucraftModMobEffects.INFINITY_EFFECT.get())) continue;
            ResourceLocation type = ForgeRegistries.ENTITY_TYPES.getKey(target.m_6095_());
            if (type != null && (type.m_135815_().equals("frame")
                    || type.m_135815_().equals("domain_expansion_entity")
                    || type.m_135815_().equals("entity_projection_sorcery"))) continue;
            AABB hit = target.m_20191_().m_82400_(range);
            // A hit is either endpoint inside the target's inflated box, or the segment clipping
            // it; each hit swings the main hand and applies a 30-tick PROJECTION_SORCERY.
            if (hit.m_82390_(a) || hit.m_82390_(b) || !hit.m_82371_(a, b).isEmpty()) {
                player.m_21011_(InteractionHand.MAIN_HAND, true);
                target.m_7292_(new MobEffectInstance(
                        JujutsucraftModMobEffects.PROJECTION_SORCERY.get(), 30, 0, false, false));
            }
        }
    }

    private static void send(Session s, boolean active) { send(s, active, false); }

    private static void send(Session s, boolean active, boolean firstPerson) {
        ServerPlayer p = s.player;
        // While active the camera aims at the session target, otherwise at the player, raised by
        // m_20192_ in both cases.
        Vec3 end = (active ? s.target : p.m_20182_()).m_82520_(0.0, p.m_20192_(), 0.0);
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p),
                new PacketProjectionCamera(s.id, p.m_9236_().m_46472_().m_135782_(), active, end,
                        s.level.m_46467_(), firstPerson));
    }

    private static void finish(Session s) { finish(s, false); }

    /**
     * Removes the map entry first, so later events and ticks see no session, and discards any live
     * frames.
     */
    private static void finish(Session s, boolean firstPerson) {
        SESSIONS.remove(s.player.m_20148_());
        for (Entity frame : s.frames) if (!frame.m_213877_()) frame.m_146870_();
        ArrayList<Entity> leftovers = new ArrayList<>();
        // Also catches this player's non-burst ProjectionOwner entities that never reached frames.
        // They are gathered first and discarded after the loop, so the level's collection is not
        // changed while it is iterated.
        for (Entity entity : s.level.m_8583_())
            if (entity instanceof ProjectionOwner
                    && !entity.getPersistentData().m_128471_("jslop_projection_burst")
                    && entity.getPersistentData().m_128461_("OWNER_UUID").equals(s.player.m_20149_())) leftovers.add(entity);
        leftovers.forEach(Entity::m_146870_);
        // The team is looked up by the name captured when the session began, and only removed
        // while cnt10 is zero.
        if (s.player.getPersistentData().m_128459_("cnt10") == 0.0) {
            ServerScoreboard board = s.level.m_6188_();
            PlayerTeam team = board.m_83489_(s.teamName);
            if (team != null) board.m_83475_(team);
        }
        if (firstPerson) s.player.getPersistentData().m_128379_("PRESS_Z", false);
        send(s, false, firstPerson);
        // Only resets skill when it still holds this technique's value, leaving any other skill in
        // place.
        if (s.player.getPersistentData().m_128459_("skill") == 1905.0)
            s.player.getPersistentData().m_128347_("skill", 0.0);
    }

    /**
     * Logout ends the session without the first-person return.
     */
    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { Session s = SESSIONS.get(event.getEntity().m_20148_()); if (s != null) finish(s); }

    /**
     * Any dimension change ends a session still present, except portal crossings, which already
     * finished it.
     */
    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) { Session s = SESSIONS.get(event.getEntity().m_20148_()); if (s != null) finish(s); }

    /**
     * Iterates a copy because finish removes entries from SESSIONS.
     */
    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        for (Session s : new ArrayList<>(SESSIONS.values())) finish(s);
    }

}
