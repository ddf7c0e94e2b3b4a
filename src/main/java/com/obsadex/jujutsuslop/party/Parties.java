/*
 * Keeps server-wide party membership as saved world data, with three maps held together: parties
 * by id in insertion order, a member-to-party index, and pending invitations per invited player.
 * The server-start event loads one shared instance from overworld storage. The server-stop event
 * clears it along with board and combat state, and most static methods return early or null while
 * it is absent. Membership commands change a Party object and the index in the same step, mark the
 * data for saving, send PartyNet events and flag PartySync. Every removal goes through the
 * id-based leave, which dissolves a party once its last member is gone. Login and logout refresh
 * stored names, clear sparring flags and notify online members.
 */
package com.obsadex.jujutsuslop.party;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Server-wide grouping data. Every fact about who-is-with-whom lives here; anything that needs
 * an affiliation question asks {@link #together(UUID, UUID)}.
 */
@Mod.EventBusSubscriber(modid = "jujutsuslop")
public final class Parties extends SavedData {

    private static final String NAME = "jujutsuslop_parties";

    /** How long an invitation stays valid, in ticks (one minute). */
    public static final int INVITE_TICKS = 1200;

    private static Parties instance;
    private static MinecraftServer server;

    /**
     * Insertion order is kept, so saving and reloading lists parties in the same order; load
     * relies on this when one member appears in two parties.
     */
    final Map<UUID, Party> parties = new LinkedHashMap<>();
    /** Who belongs to which party. A lookup table kept next to the truth, not part of it. */
    final Map<UUID, UUID> byMember = new HashMap<>();
    /** Pending invitations: invited player to the parties that asked. */
    final Map<UUID, Map<UUID, Invite>> invites = new HashMap<>();

    /** An outstanding invitation; {@code expires} is a game time. */
    public record Invite(UUID party, UUID from, String fromName, long expires) {}

    // ==================================================================
    // Lifecycle
    // ==================================================================

    @SubscribeEvent
    public static void started(ServerStartedEvent e) {
        server = e.getServer();
        // Fetches the stored data under NAME from the overworld's storage, reading it with load or
        // building an empty instance with the private constructor when nothing is saved.
        instance = server.m_129783_().m_8895_().m_164861_(Parties::load, Parties::new, NAME);
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent e) {
        instance = null;
        server = null;
        // Board and combat state belong to the stopped server; drop them.
        PartyBoard.clear();
        // Runs after the instance is nulled, so nothing here can reach the old party data through
        // the static readers.
        PartyCombat.clear();
    }

    public static Parties get() {
        return instance;
    }

    /** The running server. */
    public static MinecraftServer server() {
        return server;
    }

    /** Whether any party exists at all. */
    public static boolean any() {
        return instance != null && !instance.parties.isEmpty();
    }

    /**
     * Rebuilds byMember from the saved party list instead of storing it, so the index cannot drift
     * from the parties it describes.
     */
    private static Parties load(CompoundTag tag) {
        Parties data = new Parties();
        ListTag list = tag.m_128437_("parties", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            Party party = Party.load(list.m_128728_(i));
            if (party == null) continue;
            // A player belongs to at most one party. If the data ever disagrees with itself the
            // first party wins and the member is dropped from the rest.
            party.members.removeIf(m -> data.byMember.containsKey(m));
            if (party.members.isEmpty()) continue;
            // A party whose leader was dropped by the line above falls back to its first remaining
            // member.
            if (!party.members.contains(party.leader)) party.leader = party.members.get(0);
            data.parties.put(party.id, party);
            for (UUID m : party.members) data.byMember.put(m, party.id);
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        // Only parties are written; invitations are not saved and are gone after a restart.
        for (Party party : parties.values()) list.add(party.save());
        tag.m_128365_("parties", list);
        return tag;
    }

    // ==================================================================
    // Reads
    // ==================================================================

    public static Party of(UUID member) {
        if (instance == null) return null;
        // Two-step lookup through the index; returns null for anyone not in a party.
        UUID id = instance.byMember.get(member);
        return id == null ? null : instance.parties.get(id);
    }

    public static Party of(ServerPlayer p) {
        return of(p.m_20148_());
    }

    public static Party byId(UUID id) {
        return instance == null ? null : instance.parties.get(id);
    }

    /** Whether both players are members of the same party. */
    public static boolean together(UUID a, UUID b) {
        Party party = of(a);
        // Null-safe for players with no party, who are never together with anyone, including
        // themselves.
        return party != null && party.has(b);
    }

    /** The members who are on this server right now. */
    public static List<ServerPlayer> online(Party party) {
        List<ServerPlayer> out = new ArrayList<>();
        if (server == null || party == null) return out;
        for (UUID m : party.members) {
            // Players not currently connected give null and are skipped, so the list can be
            // shorter than the member list.
            ServerPlayer q = server.m_6846_().m_11259_(m);
            if (q != null) out.add(q);
        }
        return out;
    }

    public static Collection<Invite> invitesFor(UUID player) {
        Map<UUID, Invite> map = instance == null ? null : instance.invites.get(player);
        // Gives an empty list rather than null when the player has no invitations or no instance
        // exists.
        return map == null ? List.of() : map.values();
    }

    // ==================================================================
    // Commands
    // ==================================================================

    public static Party create(ServerPlayer leader) {
        Party existing = of(leader);
        // Creating is idempotent: a player who already belongs to a party gets that party back
        // unchanged.
        if (existing != null) return existing;
        // The leader starts with all three permission bits (see the Party constructor), and the
        // formation time is the leader's level game time.
        Party party = new Party(UUID.randomUUID(), leader.m_20148_(), leader.m_36316_().getName(),
                leader.m_284548_().m_46467_());
        instance.parties.put(party.id, party);
        instance.byMember.put(leader.m_20148_(), party.id);
        instance.m_77762_();
        PartyNet.event(leader, PartyNet.FORMED, t -> { t.m_128359_("name", party.name()); t.m_128405_("crest", party.crest()); });
        PartySync.dirty(party);
        return party;
    }

    public static void invite(ServerPlayer from, ServerPlayer to) {
        // Compares references, so inviting yourself is ignored.
        if (instance == null || from == to) return;

        Party party = of(from);
        // Inviting while partyless forms a new party with the inviter as leader first.
        if (party == null) party = create(from);
        if (!party.can(from.m_20148_(), Party.INVITE)) {
            tell(from, "You do not have permission to invite to this party.");
            return;
        }
        if (party.has(to.m_20148_())) {
            tell(from, to.m_36316_().getName() + " is already in your party.");
            return;
        }
        if (party.members.size() >= Party.MAX) {
            tell(from, "Your party is full (" + Party.MAX + " members).");
            return;
        }

        // Invitations are keyed by party id, so re-inviting the same player replaces the earlier
        // invitation and restarts its clock.
        Map<UUID, Invite> map = instance.invites.computeIfAbsent(to.m_20148_(), k -> new LinkedHashMap<>());
        // For example, an invitation sent at game time 5000 expires at 6200.
        long expires = from.m_284548_().m_46467_() + INVITE_TICKS;
        map.put(party.id, new Invite(party.id, from.m_20148_(), from.m_36316_().getName(), expires));

        tell(from, "Invitation sent to " + to.m_36316_().getName() + ".");
        final Party p = party;
        PartyNet.event(to, PartyNet.INVITED, t -> {
            t.m_128362_("party", p.id);
            t.m_128359_("from", from.m_36316_().getName());
            t.m_128359_("name", p.name());
            t.m_128405_("crest", p.crest());
            t.m_128405_("size", p.members.size());
        });
        PartySync.dirty(to.m_20148_());
        PartySync.dirty(party);
    }

    public static void accept(ServerPlayer p, UUID partyId) {
        if (instance == null) return;
        Map<UUID, Invite> map = instance.invites.get(p.m_20148_());
        Invite invite = map == null ? null : map.get(partyId);
        Party party = instance.parties.get(partyId);
        // The check is strictly less than, so with expires 6200 accepting at 6200 still works and
        // 6201 fails. An invitation to a party that no longer exists is also rejected and
        // discarded.
        if (invite == null || party == null || invite.expires() < p.m_284548_().m_46467_()) {
            tell(p, "That invitation is no longer valid.");
            if (map != null) map.remove(partyId);
            PartySync.dirty(p.m_20148_());
            return;
        }
        // A full party leaves the invitation in place, so it can still be accepted if a slot opens
        // before it expires.
        if (party.members.size() >= Party.MAX) {
            tell(p, "That party is full.");
            return;
        }
        Party current = of(p);
        // The size check above comes first, so a player is never pulled out of their old party
        // only to be refused by the new one.
        if (current != null && current != party) leave(p, false);

        // The map is non-null here because a valid invite was found in it; the player's entry is
        // removed when it empties.
        map.remove(partyId);
        if (map.isEmpty()) instance.invites.remove(p.m_20148_());

        party.members.add(p.m_20148_());
        party.names.put(p.m_20148_(), p.m_36316_().getName());
        // Joiners get DEFAULT (invite and post), never kick.
        party.perms.put(p.m_20148_(), Party.DEFAULT);
        instance.byMember.put(p.m_20148_(), party.id);
        instance.m_77762_();

        PartyNet.event(p, PartyNet.FORMED, t -> { t.m_128359_("name", party.name()); t.m_128405_("crest", party.crest()); t.m_128379_("joined", true); });
        // The joiner gets FORMED with the joined flag instead of MEMBER_JOINED.
        for (ServerPlayer q : online(party)) {
            if (q != p) PartyNet.event(q, PartyNet.MEMBER_JOINED, t -> t.m_128359_("name", p.m_36316_().getName()));
        }
        PartySync.dirty(party);
        PartySync.dirty(p.m_20148_());
    }

    public static void decline(ServerPlayer p, UUID partyId) {
        if (instance == null) return;
        Map<UUID, Invite> map = instance.invites.get(p.m_20148_());
        if (map == null) return;
        Invite invite = map.remove(partyId);
        if (map.isEmpty()) instance.invites.remove(p.m_20148_());
        if (invite != null && server != null) {
            ServerPlayer from = server.m_6846_().m_11259_(invite.from());
            if (from != null) tell(from, p.m_36316_().getName() + " declined your invitation.");
        }
        PartySync.dirty(p.m_20148_());
    }

    public static void leave(ServerPlayer p, boolean announce) {
        leave(p.m_20148_(), p.m_36316_().getName(), announce, false);
    }

    /**
     * Remove a member. Works by id alone so that kicks and disbands share one path;
     * announcements only reach those still here.
     */
    public static void leave(UUID id, String name, boolean announce, boolean kicked) {
        Party party = of(id);
        if (party == null) return;

        // Board and combat state are told before the member is removed, while the party still
        // lists them.
        PartyBoard.removeMember(party, id);
        PartyCombat.leftParty(party, id);

        party.members.remove(id);
        party.perms.remove(id);
        party.pvp.remove(id);
        instance.byMember.remove(id);
        instance.m_77762_();

        // The leaving member is told too, if they are online.
        ServerPlayer self = server == null ? null : server.m_6846_().m_11259_(id);
        // The leaving player is notified even when the party is about to be dissolved.
        if (self != null) PartyNet.event(self, PartyNet.LEFT, t -> t.m_128379_("kicked", kicked));

        // The last member leaving drops the whole party. Names are left alone in that case because
        // the party itself is discarded.
        if (party.members.isEmpty()) {
            dissolve(party);
            PartySync.dirty(id);
            return;
        }
        // Hand leadership to the next member.
        if (party.leader.equals(id)) {
            // The first remaining member in list order becomes leader and gets all three bits
            // stored explicitly.
            party.leader = party.members.get(0);
            party.perms.put(party.leader, Party.INVITE | Party.KICK | Party.POST);
        }
        // The name is removed only after the leadership handover, so name() never reads a removed
        // entry for the new leader.
        party.names.remove(id);
        if (announce) {
            // The leaver is already out of members, so online() reaches only those who remain.
            for (ServerPlayer q : online(party)) {
                PartyNet.event(q, PartyNet.MEMBER_LEFT, t -> { t.m_128359_("name", name); t.m_128379_("kicked", kicked); });
            }
        }
        PartySync.dirty(party);
        PartySync.dirty(id);
    }

    public static void kick(ServerPlayer by, UUID target) {
        Party party = of(by);
        if (party == null || !party.has(target) || target.equals(by.m_20148_())) return;
        // Nobody can kick the leader. The leader always passes the KICK check through Party.can.
        if (!party.can(by.m_20148_(), Party.KICK) || target.equals(party.leader)) {
            tell(by, "You do not have permission to remove that member.");
            return;
        }
        // The stored name is used because the target may be offline.
        leave(target, party.names.getOrDefault(target, "A member"), true, true);
    }

    public static void promote(ServerPlayer by, UUID target) {
        Party party = of(by);
        if (party == null || !party.leader.equals(by.m_20148_()) || !party.has(target) || target.equals(by.m_20148_())) return;

        // The old leader's full mask is stored explicitly, because after the handover Party.can no
        // longer grants them everything by leadership.
        party.perms.put(by.m_20148_(), Party.INVITE | Party.KICK | Party.POST);
        party.leader = target;
        party.perms.put(target, Party.INVITE | Party.KICK | Party.POST);
        instance.m_77762_();
        for (ServerPlayer q : online(party)) {
            PartyNet.event(q, PartyNet.LEADER, t -> t.m_128359_("name", party.names.getOrDefault(target, "?")));
        }
        PartySync.dirty(party);
    }

    public static void setPermission(ServerPlayer by, UUID target, int bit, boolean on) {
        Party party = of(by);
        if (party == null || !party.leader.equals(by.m_20148_()) || !party.has(target) || target.equals(party.leader)) return;
        // Only one recognised bit per call; a combined mask such as INVITE | KICK is ignored.
        if (bit != Party.INVITE && bit != Party.KICK && bit != Party.POST) return;
        int mask = party.perms.getOrDefault(target, Party.DEFAULT);
        // For example, DEFAULT is 5 (INVITE 1 and POST 4); turning KICK (2) on gives 7, and
        // turning INVITE off instead gives 4.
        party.perms.put(target, on ? mask | bit : mask & ~bit);
        instance.m_77762_();
        PartySync.dirty(party);
    }

    public static void disband(ServerPlayer by) {
        Party party = of(by);
        if (party == null || !party.leader.equals(by.m_20148_())) return;
        // Iterates over a copy because leave removes entries from members. Each removed member is
        // marked kicked without an announcement.
        for (UUID m : List.copyOf(party.members)) {
            if (!m.equals(by.m_20148_())) leave(m, party.names.getOrDefault(m, "?"), false, true);
        }
        // The leader leaves last; at that point the party is empty, so this call dissolves it.
        leave(by, false);
    }

    /** The last member has gone: drop the party, its invitations and its board. */
    private static void dissolve(Party party) {
        instance.parties.remove(party.id);
        // Every player's invitation to this party is withdrawn, and players left with no
        // invitations lose their entry.
        for (Map<UUID, Invite> map : instance.invites.values()) map.remove(party.id);
        instance.invites.values().removeIf(Map::isEmpty);
        PartyBoard.dissolve(party);
        instance.m_77762_();
    }

    /** Lapsed invitations, and invitations to parties that no longer exist, are pruned. */
    static void expireInvites(long now) {
        if (instance == null) return;
        for (Map.Entry<UUID, Map<UUID, Invite>> entry : instance.invites.entrySet()) {
            // Each player who lost an invitation, whether lapsed or pointing to a vanished party,
            // is flagged for resync once.
            if (entry.getValue().values().removeIf(i -> i.expires() < now || !instance.parties.containsKey(i.party()))) {
                PartySync.dirty(entry.getKey());
            }
        }
        // Empty maps are cleared after the loop, because removing from the map while iterating its
        // entry set would be unsafe.
        instance.invites.values().removeIf(Map::isEmpty);
    }

    // ==================================================================
    // Presence
    // ==================================================================

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p) || instance == null) return;
        // Refresh the stored name and clear any sparring flag.
        Party party = of(p);
        if (party != null) {
            // Stores the current account name, so GUI text follows name changes.
            party.names.put(p.m_20148_(), p.m_36316_().getName());
            party.pvp.remove(p.m_20148_());
            instance.m_77762_();
            for (ServerPlayer q : online(party)) {
                if (q != p) PartyNet.event(q, PartyNet.ONLINE, t -> { t.m_128359_("name", p.m_36316_().getName()); t.m_128379_("online", true); });
            }
            PartySync.dirty(party);
        }
        PartySync.dirty(p.m_20148_());
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p) || instance == null) return;
        Party party = of(p);
        // Combat cleanup runs for every leaving player, including those with no party.
        PartyCombat.logout(p);
        if (party == null) return;
        // Their sparring flag and board entry go with them.
        party.pvp.remove(p.m_20148_());
        PartyBoard.removeMember(party, p.m_20148_());
        for (ServerPlayer q : online(party)) {
            if (q != p) PartyNet.event(q, PartyNet.ONLINE, t -> { t.m_128359_("name", p.m_36316_().getName()); t.m_128379_("online", false); });
        }
        PartySync.dirty(party);
    }

    // ==================================================================

    static void tell(ServerPlayer p, String text) {
        // Sends the literal text as written, with no translation key.
        p.m_5661_(Component.m_237113_(text), false);
    }

    /**
     * Instances come only from load or the storage factory in started.
     */
    private Parties() {}
}
