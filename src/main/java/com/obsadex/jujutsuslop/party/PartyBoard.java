/*
 * Keeps an in-memory board of regular-mission postings for each party, keyed by party id, where
 * each posting has a lobby of members, a ready set and a countdown. Player actions such as post,
 * join, leave, ready and withdraw change this static state and then call PartySync.dirty, so
 * clients can rebuild their view from snapshot. The server tick handler drops members who left the
 * party or went offline, expires stale postings, cancels countdowns when someone is no longer
 * ready, and counts running countdowns down. When a countdown reaches zero, deploy removes the
 * posting, gathers the eligible online members with the poster first, marks them as preparing and
 * starts the mission with the first of them as host.
 */
package com.obsadex.jujutsuslop.party;

import com.obsadex.jujutsuslop.progression.MissionCatalog;
import com.obsadex.jujutsuslop.progression.MissionInstances;
import com.obsadex.jujutsuslop.progression.PlayerProgression;
import com.obsadex.jujutsuslop.progression.RankProgression;
import com.obsadex.jujutsuslop.progression.RegularMissions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Party mission board: any party member can post a regular mission; other
 * party members join that posting's lobby, must all ready up, and the whole
 * lobby is then deployed together.
 */
@Mod.EventBusSubscriber(modid = "jujutsuslop")
public final class PartyBoard {
    /** Max members in one lobby. */
    public static final int SEATS = 8;
    /** Countdown after all members ready, in ticks. */
    public static final int COUNTDOWN = 5 * 20;
    /** Max postings per Party at once. */
    public static final int MAX_POSTINGS = 3;
    /** Postings without a running countdown expire after this many ticks. */
    public static final int STALE = 15 * 60 * 20;

    /**
     * One posting. The members list keeps join order with the poster added first, ready should
     * stay a subset of members, and created holds the game time used for the STALE expiry.
     */
    public static final class Posting {
        public final int id;
        public final int mission;
        public UUID poster;
        public final java.util.List<UUID> members = new java.util.ArrayList<>();
        public final java.util.Set<UUID> ready = new java.util.HashSet<>();
        /**
         * Set to COUNTDOWN once every member is ready, lowered by one each server tick, and
         * deployed when it hits 0. Any join, leave or un-ready puts it back to -1.
         */
        public int countdown = -1; // -1: not started; counting down while >= 0
        public final long created;

        /**
         * Adding the poster here means a new posting never starts with an empty lobby.
         */
        Posting(int id, int mission, UUID poster, long created) {
            this.id = id;
            this.mission = mission;
            this.poster = poster;
            this.created = created;
            members.add(poster);
        }
    }

    /**
     * Pre-incremented in post, so the first posting gets id 1. One counter is shared by every
     * party, so ids are unique across the whole board.
     */
    private static int serial;
    /**
     * Each party's list is created lazily by post. The entry is removed only by dissolve or by
     * tick when the party no longer exists, so an empty list can stay in the map.
     */
    private static final Map<UUID, java.util.List<Posting>> BOARD = new HashMap<>();

    /** Drop the whole board. */
    static void clear() {
        BOARD.clear();
    }

    /**
     * A null party or a party with no postings gives an immutable empty list. Otherwise the live
     * board list is returned.
     */
    public static java.util.List<Posting> postings(Party p) {
        return p == null ? java.util.List.of() : BOARD.getOrDefault(p.id, java.util.List.of());
    }

    static Posting find(Party p, int id) {
        for (Posting q : postings(p)) if (q.id == id) return q;
        return null;
    }

    /**
     * Returns the first posting whose lobby holds the player. post and join leave any current
     * lobby before adding the player, which keeps a player in one lobby per party.
     */
    static Posting lobbyOf(Party party, UUID member) {
        for (Posting q : postings(party)) if (q.members.contains(member)) return q;
        return null;
    }

    /** Why the player cannot take the mission; an empty string means
     *  eligible. */
    public static String eligibility(ServerPlayer host, MissionCatalog.Mission m) {
        // The progression check runs first. Only if it passes does RegularMissions.blocked decide.
        if (!PlayerProgression.enabled(host)) return "Missions need overhauled progression enabled.";
        return RegularMissions.blocked(host, m);
    }

    // ---------- board actions ----------

    public static void post(ServerPlayer sp, int mission) {
        Party p = Parties.of(sp);
        if (p == null) {
            Parties.tell(sp, "Form or join a party to post a party mission.");
            return;
        }
        if (!p.can(sp.m_20148_(), 4)) {
            Parties.tell(sp, "The party leader has not allowed you to post missions.");
            return;
        }
        MissionCatalog.Mission m = MissionCatalog.get(mission);
        // An unknown mission id becomes a message here instead of reaching eligibility with a null
        // mission.
        String block = m == null ? "That mission could not be found." : eligibility(sp, m);
        if (!block.isEmpty()) {
            Parties.tell(sp, "Cannot post: " + block);
            return;
        }
        java.util.List<Posting> list = BOARD.computeIfAbsent(p.id, k -> new java.util.ArrayList<>());
        // The cap is checked before the poster leaves their current lobby, so a rejected post
        // leaves their membership unchanged.
        if (list.size() >= MAX_POSTINGS) {
            Parties.tell(sp, "The board holds at most " + MAX_POSTINGS + " postings. Withdraw one first.");
            return;
        }
        // Posting in a different lobby withdraws the current membership
        Posting current = lobbyOf(p, sp.m_20148_());
        if (current != null) leaveLobby(p, current, sp.m_20148_());
        // The creation time comes from the player's level clock. tick compares it against the
        // server's overworld clock to decide when the posting goes stale.
        Posting posting = new Posting(++serial, mission, sp.m_20148_(),
                sp.m_284548_().m_46467_());
        list.add(posting);
        String leader = sp.m_36316_().getName();
        // Every online party member gets the POSTED event, not only lobby members. The self flag
        // is true only on the poster's own copy.
        for (ServerPlayer member : Parties.online(p)) {
            PartyNet.event(member, PartyNet.POSTED, t -> {
                t.m_128405_("mission", mission);
                t.m_128359_("name", leader);
                t.m_128359_("title", m.title());
                t.m_128405_("grade", m.archive());
                t.m_128405_("color", m.typeColor());
                t.m_128379_("self", member == sp);
                t.m_128405_("posting", posting.id);
            });
        }
        PartySync.dirty(p);
    }

    public static void join(ServerPlayer sp, int postingId) {
        Party p = Parties.of(sp);
        Posting posting = find(p, postingId);
        if (posting == null) return;
        // Rejoining a lobby you are already in is a silent no-op, checked before the seat limit.
        if (posting.members.contains(sp.m_20148_())) return;
        if (posting.members.size() >= SEATS) {
            Parties.tell(sp, "That lobby is full (" + SEATS + " seats).");
            return;
        }
        MissionCatalog.Mission m = MissionCatalog.get(posting.mission);
        String block = eligibility(sp, m);
        if (!block.isEmpty()) {
            Parties.tell(sp, "Cannot join: " + block);
            return;
        }
        Posting current = lobbyOf(p, sp.m_20148_());
        // Leaving the old lobby can delete it if it becomes empty, or hand its poster role to its
        // next member.
        if (current != null) leaveLobby(p, current, sp.m_20148_());
        posting.members.add(sp.m_20148_());
        posting.countdown = -1; // membership change cancels countdown
        for (ServerPlayer member : Parties.online(p)) {
            // Only the other lobby members are told, not the joiner and not party members outside
            // this lobby.
            if (posting.members.contains(member.m_20148_()) && member != sp) {
                PartyNet.event(member, PartyNet.LOBBY, t -> {
                    t.m_128359_("name", sp.m_36316_().getName());
                    t.m_128359_("what", "joined");
                });
            }
        }
        PartySync.dirty(p);
    }

    public static void leave(ServerPlayer sp, int postingId) {
        Party p = Parties.of(sp);
        Posting posting = find(p, postingId);
        if (posting == null || !posting.members.contains(sp.m_20148_())) return;
        leaveLobby(p, posting, sp.m_20148_());
    }

    /**
     * Removes the member from both members and ready and always cancels the countdown. An empty
     * posting is dropped from the board. If the poster left, the role passes to the earliest
     * remaining member: members [A,B,C] with poster A leaving gives poster B. The fallback list
     * makes the removal a no-op when the party has no board entry.
     */
    private static void leaveLobby(Party p, Posting posting, UUID member) {
        posting.members.remove(member);
        posting.ready.remove(member);
        posting.countdown = -1;
        if (posting.members.isEmpty()) {
            BOARD.getOrDefault(p.id, new java.util.ArrayList<>()).remove(posting);
        } else if (posting.poster.equals(member)) {
            posting.poster = posting.members.get(0);
        }
        PartySync.dirty(p);
    }

    public static void ready(ServerPlayer sp, int postingId, boolean on) {
        Party p = Parties.of(sp);
        Posting posting = find(p, postingId);
        if (posting == null || !posting.members.contains(sp.m_20148_())) return;
        // Readying re-checks eligibility, because it can change after joining. Un-readying skips
        // that check.
        if (on) {
            MissionCatalog.Mission m = MissionCatalog.get(posting.mission);
            String block = eligibility(sp, m);
            if (!block.isEmpty()) {
                Parties.tell(sp, "Cannot ready: " + block);
                return;
            }
            posting.ready.add(sp.m_20148_());
        } else {
            posting.ready.remove(sp.m_20148_());
            posting.countdown = -1;
        }
        // The countdown starts after either toggle once ready covers every member. For example,
        // with members [A,B] and ready {A}, B readying sets the countdown to 100 ticks. An already
        // ready member readying again restarts it at the full 100.
        if (posting.ready.containsAll(posting.members)) {
            posting.countdown = COUNTDOWN;
            for (ServerPlayer member : Parties.online(p)) {
                if (posting.members.contains(member.m_20148_())) {
                    PartyNet.event(member, PartyNet.COUNTDOWN, t -> {
                        t.m_128405_("ticks", COUNTDOWN);
                        t.m_128359_("title", MissionCatalog.get(posting.mission).title());
                    });
                }
            }
        }
        PartySync.dirty(p);
    }

    public static void withdraw(ServerPlayer sp, int postingId) {
        Party p = Parties.of(sp);
        Posting posting = find(p, postingId);
        if (posting == null) return;
        // The poster or the party leader can withdraw. Lobby members are only informed through the
        // sync.
        if (!posting.poster.equals(sp.m_20148_()) && !p.leader.equals(sp.m_20148_())) {
            Parties.tell(sp, "Only the poster or the party leader can withdraw this posting.");
            return;
        }
        BOARD.getOrDefault(p.id, new java.util.ArrayList<>()).remove(posting);
        PartySync.dirty(p);
    }

    // ---------- party transitions ----------

    /** A member left or was removed from the Party - drop them from any
     *  lobby. */
    static void removeMember(Party p, UUID member) {
        // A member can be in at most one lobby, so a single lobbyOf lookup is enough.
        Posting posting = lobbyOf(p, member);
        if (posting != null) leaveLobby(p, posting, member);
    }

    /** Dissolve drops every posting. */
    static void dissolve(Party p) {
        // Removing the map entry drops every posting at once, without touching individual lobbies
        // or sending events.
        BOARD.remove(p.id);
    }

    // ---------- deployment ----------

    /** Countdown completed: deploy the online, eligible lobby members
     *  together. Ineligible members stay out of the instance for that
     *  attempt. */
    public static void deploy(Party p, Posting posting) {
        // The posting is taken off the board first, so later ticks never see it again, even if
        // nobody ends up deploying.
        BOARD.getOrDefault(p.id, new java.util.ArrayList<>()).remove(posting);
        MinecraftServer server = Parties.server();
        MissionCatalog.Mission m = MissionCatalog.get(posting.mission);
        java.util.List<ServerPlayer> crew = new java.util.ArrayList<>();
        // The posting poster hosts the instance.
        java.util.List<UUID> order = new java.util.ArrayList<>();
        order.add(posting.poster);
        // The poster comes first and the rest follow in join order. The contains check skips the
        // poster's second occurrence in members.
        for (UUID id : posting.members) if (!order.contains(id)) order.add(id);
        for (UUID id : order) {
            // A player-list lookup by id returns null for players who are not online.
            ServerPlayer sp = server.m_6846_().m_11259_(id);
            if (sp == null) continue; // offline members drop out
            String block = eligibility(sp, m);
            if (!block.isEmpty()) {
                Parties.tell(sp, "You could not deploy with the party: " + block);
                continue;
            }
            crew.add(sp);
        }
        // The board is marked dirty before the early return, so clients see the posting disappear
        // even when no crew forms.
        PartySync.dirty(p);
        if (crew.isEmpty() || m == null) return;
        ServerPlayer host = crew.get(0);
        // rest is a subList view of crew, so it is copied before being handed to
        // RegularMissions.start.
        java.util.List<ServerPlayer> rest = crew.subList(1, crew.size());
        // Mark each crew member as preparing before the mission starts.
        for (ServerPlayer sp : crew) {
            // Bumps each member's deploymentSerial and sends the old value as baseline. For
            // example, a stored 3 becomes 4 and the event carries baseline 3. Stage, state and
            // error are reset to a fresh preparing state.
            CompoundTag death = RankProgression.data(sp);
            int baseline = death.m_128451_("deploymentSerial");
            death.m_128405_("deploymentSerial", baseline + 1);
            death.m_128405_("deploymentStage", 0);
            death.m_128359_("deploymentState", "preparing");
            death.m_128359_("deploymentError", "");
            PlayerProgression.sync(sp);
            PartyNet.event(sp, PartyNet.DEPLOY, t -> {
                t.m_128405_("mission", posting.mission);
                t.m_128405_("baseline", baseline);
                t.m_128405_("crew", crew.size());
            });
        }
        RegularMissions.start(host, posting.mission, new java.util.ArrayList<>(rest));
        CompoundTag hd = RankProgression.data(host);
        // If the host's instance is no longer preparing after start but the state still reads
        // preparing, the outcome is settled here from RankProgression.active. Otherwise
        // deploymentState is left unchanged. The host's "result" becomes the error text, and on
        // failure every other crew member is marked failed with the same reason.
        if (!MissionInstances.preparing(host) && hd.m_128461_("deploymentState").equals("preparing")) {
            boolean ok = RankProgression.active(host);
            hd.m_128359_("deploymentState", ok ? "ready" : "failed");
            hd.m_128359_("deploymentError", hd.m_128461_("result"));
            PlayerProgression.sync(host);
            if (!ok)
                for (ServerPlayer sp : rest) {
                    CompoundTag d = RankProgression.data(sp);
                    d.m_128359_("deploymentState", "failed");
                    d.m_128359_("deploymentError", "The mission world could not be prepared. " + hd.m_128461_("result"));
                    PlayerProgression.sync(sp);
                }
        }
    }

    // ---------- board maintenance ----------

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent e) {
        // Runs once per tick, in the END phase, and only while a server exists and the board has
        // postings.
        if (e.phase != TickEvent.Phase.END || Parties.server() == null || BOARD.isEmpty()) return;
        long now = Parties.server().m_129783_().m_46467_();
        // Loops over copies, because deploy and the removals below change both BOARD and the
        // posting lists during the loop.
        for (Map.Entry<UUID, java.util.List<Posting>> entry : java.util.List.copyOf(BOARD.entrySet())) {
            Party p = Parties.byId(entry.getKey());
            // The party no longer exists, so its board entry is dropped.
            if (p == null) {
                BOARD.remove(entry.getKey());
                continue;
            }
            for (Posting posting : java.util.List.copyOf(entry.getValue())) {
                // Drop members who left the party or went offline
                posting.members.removeIf(u -> !p.has(u)
                        || Parties.server().m_6846_().m_11259_(u) == null);
                // Keeps ready a subset of members after the pruning above.
                posting.ready.retainAll(posting.members);
                // A posting goes away when its lobby is empty, or when no countdown runs and it is
                // older than STALE (18000 ticks, 15 minutes at 20 ticks per second). A running
                // countdown keeps an old posting alive.
                if (posting.members.isEmpty()
                        || (posting.countdown < 0 && now - posting.created > STALE)) {
                    entry.getValue().remove(posting);
                    PartySync.dirty(p);
                    continue;
                }
                // Pruning may have removed the poster, so the earliest remaining member takes
                // over.
                if (!posting.members.contains(posting.poster))
                    posting.poster = posting.members.get(0);
                // Starting from 100, the counter reaches 0 on the 100th tick and deploys then.
                // Clients are synced at 80, 60, 40 and 20. If anyone is no longer ready, the
                // countdown is cancelled instead.
                if (posting.countdown > 0) {
                    if (!posting.ready.containsAll(posting.members)) {
                        posting.countdown = -1;
                        PartySync.dirty(p);
                        continue;
                    }
                    posting.countdown--;
                    if (posting.countdown == 0) deploy(p, posting);
                    else if (posting.countdown % 20 == 0) PartySync.dirty(p); // refresh clock
                }
            }
        }
    }

    // ---------- sync snapshot ----------

    static ListTag snapshot(Party p, ServerPlayer viewer) {
        // Builds one tag per posting and skips missions the catalog no longer knows. Ready ids are
        // listed in member order. block holds the viewer's own eligibility, so the result is
        // specific to each viewer.
        ListTag out = new ListTag();
        for (Posting posting : postings(p)) {
            MissionCatalog.Mission m = MissionCatalog.get(posting.mission);
            if (m == null) continue;
            CompoundTag t = new CompoundTag();
            t.m_128405_("id", posting.id);
            t.m_128405_("mission", posting.mission);
            t.m_128362_("poster", posting.poster);
            t.m_128405_("countdown", posting.countdown);
            ListTag members = new ListTag();
            ListTag ready = new ListTag();
            for (UUID u : posting.members) {
                members.add(StringTag.m_129297_(u.toString()));
                if (posting.ready.contains(u)) ready.add(StringTag.m_129297_(u.toString()));
            }
            t.m_128365_("members", members);
            t.m_128365_("ready", ready);
            t.m_128359_("block", eligibility(viewer, m));
            out.add(t);
        }
        return out;
    }

    /**
     * The class holds only static state and methods, so it is never instantiated.
     */
    private PartyBoard() {
    }
}
