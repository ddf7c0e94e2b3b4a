/*
 * Tracks mission parties in memory: HOST_OF maps each member to its host, CREW maps each host to
 * its members in join order, and CARDS holds the result cards paid to members. board fills the
 * maps and each member's saved data, and payCrew stores cards that release later hands out while
 * it dissolves the crew. handOff moves the contract and every membership to the nearest present
 * member, while depart, forget, login and clearRuntime remove entries. The query helpers filter
 * members by two status checks and by sharing the host's level, and fall back to the host when
 * nothing is left.
 */
package com.obsadex.jujutsuslop.progression;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * Party runtime: which players follow which mission host, and the per-member result cards.
 */
public final class PartyMissions {
    /**
     * Member-side copy of the HOST_OF entry, kept in saved data; forget, release and handOff clear
     * or rewrite it together with the map.
     */
    public static final String HOST_KEY = "partyHost";
    /**
     * After handOff the old host is also mapped to its successor.
     */
    private static final Map<UUID, UUID> HOST_OF = new HashMap<>();
    /**
     * Sets that become empty are removed by forget and by board, so hosting can rely on a
     * non-empty entry.
     */
    private static final Map<UUID, LinkedHashSet<UUID>> CREW = new HashMap<>();
    /**
     * Filled by payCrew, taken by release, and dropped by forget.
     */
    private static final Map<UUID, CompoundTag> CARDS = new HashMap<>();
    /**
     * Saved-data keys that handOff moves from the leaving host to the successor.
     */
    private static final String[] CONTRACT = {
        "token", "missionId", "route", "done", "remaining", "result",
        "operation", "drySites", "x", "y", "z"
    };

    public static boolean companion(ServerPlayer p) { return HOST_OF.containsKey(p.m_20148_()); }
    public static boolean hosting(ServerPlayer p) { var c = CREW.get(p.m_20148_()); return c != null && !c.isEmpty(); }
    public static boolean inParty(ServerPlayer p) { return companion(p) || hosting(p); }

    /**
     * Falls back to p itself when p has no host or the host is offline.
     */
    public static ServerPlayer host(ServerPlayer p) {
        UUID id = HOST_OF.get(p.m_20148_());
        if (id == null) return p;
        ServerPlayer h = p.f_8924_.m_6846_().m_11259_(id);
        return h == null ? p : h;
    }

    /** Excluding the current host. */
    public static List<ServerPlayer> crew(ServerPlayer host) {
        var out = new ArrayList<ServerPlayer>();
        var c = CREW.get(host.m_20148_());
        if (c == null) return out;
        // Offline member ids are skipped but stay in CREW.
        for (UUID id : c) { var q = host.f_8924_.m_6846_().m_11259_(id); if (q != null) out.add(q); }
        return out;
    }

    /**
     * The host comes first if it passes the status checks; the list can be empty.
     */
    public static List<ServerPlayer> participants(ServerPlayer host) {
        var out = new ArrayList<ServerPlayer>();
        if (host.m_6084_() && !host.m_5833_()) out.add(host);
        for (var q : crew(host))
            if (q.m_6084_() && !q.m_5833_() && q.m_9236_() == host.m_9236_()) out.add(q);
        return out;
    }

    public static boolean participant(ServerPlayer host, Entity e) {
        // Does not apply the status checks; a player counts when it is the host or shares its
        // level and is mapped to it.
        return e instanceof ServerPlayer q && (q == host || (q.m_9236_() == host.m_9236_() && host.m_20148_().equals(HOST_OF.get(q.m_20148_()))));
    }

    /**
     * Returns the host when no participant remains, since bestD then stays at its maximum.
     */
    public static ServerPlayer nearest(ServerPlayer host, Vec3 at) {
        ServerPlayer best = host; double bestD = Double.MAX_VALUE;
        for (var q : participants(host)) { double d = q.m_20238_(at); if (d < bestD) { bestD = d; best = q; } }
        return best;
    }

    /**
     * Returns a squared horizontal distance, measured from the host when the participant list is
     * empty.
     */
    static double nearestHorizontal(ServerPlayer host, double x, double z) {
        double best = Double.MAX_VALUE;
        for (var q : participants(host)) {
            double dx = q.m_20185_() - x, dz = q.m_20189_() - z;
            best = Math.min(best, dx * dx + dz * dz);
        }
        if (best == Double.MAX_VALUE) {
            double dx = host.m_20185_() - x, dz = host.m_20189_() - z;
            best = dx * dx + dz * dz;
        }
        return best;
    }

    public static boolean anyNear(ServerPlayer host, BlockPos center, int radius) {
        Vec3 at = Vec3.m_82512_(center);
        // Compares squared distances, so radius 8 means anything within 64.
        for (var q : participants(host)) if (q.m_20238_(at) <= radius * radius) return true;
        return false;
    }

    /** Counts participants crouching within the radius, capped at three. */
    public static int channelers(ServerPlayer host, BlockPos center, int radius) {
        Vec3 at = Vec3.m_82512_(center); int n = 0;
        for (var q : participants(host))
            if (q.m_6144_() && q.m_20238_(at) <= radius * radius) n++;
        return Math.min(3, n);
    }

    /** Keeps the mob's current target if it is a live participant in range, otherwise picks the nearest participant. */
    public static LivingEntity focus(ServerPlayer host, Mob mob, double range) {
        if (mob.m_5448_() instanceof ServerPlayer q && q.m_6084_() && participant(host, q)
                && q.m_20280_(mob) < range * range) return q;
        ServerPlayer q = nearest(host, mob.m_20182_());
        // May return null; the fallback from nearest can be the host even when it is not a
        // participant.
        return q.m_20280_(mob) < range * range ? q : null;
    }

    public static void say(ServerPlayer host, String text) {
        var c = Component.m_237113_(text);
        for (var q : participantsOrHost(host)) q.m_5661_(c, false);
    }

    public static void sound(ServerPlayer host, SoundEvent s, float v, float p) {
        for (var q : participantsOrHost(host)) q.m_6330_(s, SoundSource.AMBIENT, v, p);
    }

    /**
     * The host still receives chat and sound when no participant qualifies.
     */
    private static List<ServerPlayer> participantsOrHost(ServerPlayer host) {
        var out = participants(host);
        if (out.isEmpty()) out.add(host);
        return out;
    }

    // ---- lifecycle ----

    // Brings the given crew into the host's mission world; players that cannot be transferred are marked failed.
    static void board(ServerPlayer host, List<ServerPlayer> crew) {
        CompoundTag d = RankProgression.data(host);
        var level = host.m_284548_();
        // The mission origin comes from the host's saved x, y and z values.
        BlockPos origin = BlockPos.m_274561_(d.m_128459_("x"), d.m_128459_("y"), d.m_128459_("z"));
        // Taken once up front so the party size below is correct even when no one joins.
        var set = CREW.computeIfAbsent(host.m_20148_(), k -> new LinkedHashSet<>());
        int accepted = 0;
        for (ServerPlayer q : crew) {
            if (q == host || !q.m_6084_()) continue;
            // The return point is saved before the player moves; the failure branch removes it
            // again along with the dimension.
            var qd = RankProgression.data(q); MissionInstances.saveReturn(q);
            qd.m_128359_("dimension", d.m_128461_("dimension")); qd.m_128356_("plot", d.m_128454_("plot"));
            qd.m_128362_(HOST_KEY, host.m_20148_()); HOST_OF.put(q.m_20148_(), host.m_20148_());
            // Fetched again on each pass because forget on an earlier failure may have removed the
            // now empty set from CREW.
            set = CREW.computeIfAbsent(host.m_20148_(), k -> new LinkedHashSet<>());
            set.add(q.m_20148_());
            // The counter also advances for members whose transfer fails, so each attempt gets its
            // own arrival slot starting at 1.
            BlockPos at = MissionInstances.arrival(level, origin, ++accepted);
            if (!MissionInstances.transfer(q, level, at.m_123341_() + .5, at.m_123342_(), at.m_123343_() + .5,
                    host.m_146908_(), q.m_146909_())) {
                forget(q);
                qd.m_128473_("instanceReturn"); qd.m_128473_("dimension");
                qd.m_128359_("deploymentState", "failed");
                qd.m_128359_("deploymentError", "You could not be brought into the mission world.");
                PlayerProgression.sync(q);
                continue;
            }
            qd.m_128359_("deploymentState", "ready");
            qd.m_128405_("deploymentStage", 4); qd.m_128359_("result", "Party commission in progress.");
            PlayerProgression.sync(q);
        }
        // Covers the case where every transfer failed or nobody was eligible.
        if (set.isEmpty()) CREW.remove(host.m_20148_());
        // Size counts the host, so two members who arrive make 3.
        CompoundTag op = MissionOperations.state(host); int size = 1 + set.size();
        op.m_128405_("partyPeak", size); op.m_128405_("partySize", size);
        if (size > 1) say(host, "Party deployed: " + size + " sorcerers. Threat scaled to x"
                + String.format(Locale.ROOT, "%.2f", PartyScaling.threat(size)) + ".");
    }

    /**
     * Needs an active contract and a non-empty crew; the successor is the nearest crew member that
     * passes the status checks in the host's level.
     */
    static boolean handOff(ServerPlayer host) {
        if (!RankProgression.active(host) || !hosting(host)) return false;
        ServerPlayer next = null; double best = Double.MAX_VALUE;
        for (var q : crew(host)) {
            if (!q.m_6084_() || q.m_5833_() || q.m_9236_() != host.m_9236_()) continue;
            double d = q.m_20280_(host); if (d < best) { best = d; next = q; }
        }
        if (next == null) return false;
        CompoundTag from = RankProgression.data(host), to = RankProgression.data(next);
        // Each contract entry is copied to the successor and then removed from the host, so only
        // one player holds it.
        for (String k : CONTRACT) if (from.m_128441_(k)) { to.m_128365_(k, from.m_128423_(k).m_6426_()); from.m_128473_(k); }
        for (String k : RankProgression.targetKeys())
            if (from.m_128403_(k)) { to.m_128362_(k, from.m_128342_(k)); from.m_128473_(k); }
        UUID token = to.m_128342_("token");
        // Entities tied to the contract token are rebound to the successor, and relics owned by
        // the leaving host change owner.
        for (Entity e : next.m_284548_().m_8583_()) {
            CompoundTag tag = e.getPersistentData();
            if (tag.m_128403_("jslop_promotion_contract") && tag.m_128342_("jslop_promotion_contract").equals(token))
                tag.m_128362_("jslop_contract_player", next.m_20148_());
            if (tag.m_128403_("jslop_relic_owner") && tag.m_128342_("jslop_relic_owner").equals(host.m_20148_()))
                tag.m_128362_("jslop_relic_owner", next.m_20148_());
        }
        // rest is never null here because hosting confirmed a non-empty set; the successor is
        // taken out of its own crew.
        var rest = CREW.remove(host.m_20148_()); rest.remove(next.m_20148_());
        HOST_OF.remove(next.m_20148_()); to.m_128473_(HOST_KEY);
        if (!rest.isEmpty()) CREW.put(next.m_20148_(), rest);
        for (UUID id : rest) { HOST_OF.put(id, next.m_20148_()); var p = host.f_8924_.m_6846_().m_11259_(id); if (p != null) RankProgression.data(p).m_128362_(HOST_KEY, next.m_20148_()); }
        // Mapping the old host to next makes host() route it to the successor.
        HOST_OF.put(host.m_20148_(), next.m_20148_()); RegularMissions.rekeyBar(host, next);
        say(next, host.m_7755_().getString() + " has left the operation. " + next.m_7755_().getString() + " now holds the contract.");
        PlayerProgression.sync(next); return true;
    }

    static void depart(ServerPlayer p, String reason, boolean cooldown) {
        // Read before forget, which removes the mapping.
        UUID host = HOST_OF.get(p.m_20148_());
        forget(p);
        var d = RankProgression.data(p);
        if (cooldown) d.m_128405_("cooldown", 600);
        d.m_128359_("result", reason);
        if (p.m_6084_() && MissionInstances.hasReturn(p)) MissionInstances.leave(p);
        p.m_5661_(Component.m_237113_(reason), false); PlayerProgression.sync(p);
        ServerPlayer h = host == null ? null : p.f_8924_.m_6846_().m_11259_(host);
        if (h != null && RankProgression.active(h))
            say(h, p.m_7755_().getString() + " withdrew from the operation.");
    }

    static void forget(ServerPlayer p) {
        UUID host = HOST_OF.remove(p.m_20148_());
        // The host's set is dropped when it empties so that hosting turns false.
        if (host != null) { var c = CREW.get(host); if (c != null) { c.remove(p.m_20148_()); if (c.isEmpty()) CREW.remove(host); } }
        RankProgression.data(p).m_128473_(HOST_KEY); CARDS.remove(p.m_20148_());
    }

    /**
     * Only members who are present as participants get paid; the host is skipped and paid
     * elsewhere.
     */
    static void payCrew(ServerPlayer host, MissionCatalog.Mission m) {
        for (ServerPlayer p : participants(host)) {
            if (p == host) continue;
            var paid = RegularMissions.pay(p, m);
            CARDS.put(p.m_20148_(), paid.card()); p.m_5661_(Component.m_237113_(paid.message()), false);
        }
    }

    static void release(ServerPlayer host, String reason, boolean cooldown, boolean card, CompoundTag hostCard) {
        var crew = crew(host);
        for (ServerPlayer q : crew) {
            var qc = CARDS.remove(q.m_20148_()); HOST_OF.remove(q.m_20148_());
            var qd = RankProgression.data(q); qd.m_128473_(HOST_KEY); qd.m_128359_("result", reason);
            // A card is given only to members alive in the host's level, which must itself be a
            // mission instance; others get the cooldown and are sent back instead.
            boolean present = q.m_6084_() && q.m_9236_() == host.m_9236_() && MissionInstances.isInstance(q.m_9236_().m_46472_());
            if (card && present) {
                var c = qc != null ? qc : hostCard.m_6426_();
                // A member without a paid card gets a copy of the host's card, with rewards zeroed
                // when the outcome is cleared so the host's rewards are not duplicated.
                if (qc == null && "cleared".equals(c.m_128461_("outcome"))) {
                    c.m_128405_("xp", 0); c.m_128405_("training", 0); c.m_128359_("rare", ""); c.m_128405_("supplies", 0);
                }
                c.m_128405_("remaining", Math.max(0, hostCard.m_128451_("remaining")));
                // The serial increases with each card so a new card can be told apart from the
                // previous one.
                int serial = qd.m_128451_("resultSerial") + 1; qd.m_128405_("resultSerial", serial); c.m_128405_("serial", serial);
                qd.m_128365_("resultCard", c); MissionDebrief.begin(q);
            } else {
                if (cooldown) qd.m_128405_("cooldown", 600);
                if (q.m_6084_() && MissionInstances.hasReturn(q)) MissionInstances.leave(q);
            }
            // Members who were paid already got payCrew's message, so the reason is sent only to
            // the others.
            if (qc == null) q.m_5661_(Component.m_237113_(reason), false);
            PlayerProgression.sync(q);
        }
        // Cleared after the loop because crew was read from CREW before it.
        CREW.remove(host.m_20148_());
    }

    static void clearRuntime() { HOST_OF.clear(); CREW.clear(); CARDS.clear(); }
    /**
     * Drops any membership or host key left over from before the player logged in.
     */
    public static void login(ServerPlayer p) { forget(p); }

    private PartyMissions() {}
}
