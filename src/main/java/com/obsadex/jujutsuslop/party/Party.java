package com.obsadex.jujutsuslop.party;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * One party: who is in it, who leads it, and what every other member is allowed to do.
 */
public final class Party {

    /** Most members a party may hold. */
    public static final int MAX = 12;

    /* Permission bits. */
    public static final int INVITE = 1;
    public static final int KICK   = 1 << 1;
    public static final int POST   = 1 << 2;

    /** What a new member may do: invite and post. */
    public static final int DEFAULT = INVITE | POST;

    /** Number of crest designs. */
    public static final int CRESTS = 6;

    public final UUID id;
    public UUID leader;
    public final List<UUID> members = new ArrayList<>();
    public final Map<UUID, Integer> perms = new HashMap<>();
    /** Names are kept beside the ids so that the GUI has something to print for the offline. */
    public final Map<UUID, String> names = new HashMap<>();
    /** Members with the sparring flag set. */
    public final Set<UUID> pvp = new HashSet<>();

    /** Game time at which the party was formed. */
    public long formed;

    Party(UUID id, UUID leader, String leaderName, long formed) {
        this.id = id;
        this.leader = leader;
        this.formed = formed;
        members.add(leader);
        names.put(leader, leaderName);
        perms.put(leader, INVITE | KICK | POST);
    }

    public boolean has(UUID member) {
        return members.contains(member);
    }

    /** The party's crest, derived from its id. */
    public int crest() {
        // floorMod keeps the result in 0..5 even for negative hash codes, where % would go
        // negative.
        return Math.floorMod(id.hashCode(), CRESTS);
    }

    /**
     * The party's name, derived from the leader's name.
     */
    public String name() {
        return "Covenant of " + names.getOrDefault(leader, "?");
    }

    public boolean can(UUID member, int permission) {
        // The leader passes every check regardless of stored perms; members with no stored entry
        // fall back to DEFAULT.
        return member.equals(leader) || (perms.getOrDefault(member, DEFAULT) & permission) != 0;
    }

    public int perms(UUID member) {
        // Reports the leader as full rights even if the stored mask says otherwise.
        return member.equals(leader) ? (INVITE | KICK | POST) : perms.getOrDefault(member, DEFAULT);
    }

    // ------------------------------------------------------------------

    CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        // UUIDs are stored as int arrays by this tag method; load reads them back with the
        // matching getter.
        tag.m_128362_("id", id);
        tag.m_128362_("leader", leader);
        tag.m_128356_("formed", formed);
        ListTag list = new ListTag();
        for (UUID m : members) {
            CompoundTag e = new CompoundTag();
            e.m_128362_("id", m);
            // An unknown name saves as empty string so save never writes null.
            e.m_128359_("name", names.getOrDefault(m, ""));
            e.m_128405_("perms", perms.getOrDefault(m, DEFAULT));
            list.add(e);
        }
        tag.m_128365_("members", list);
        return tag;
    }

    static Party load(CompoundTag tag) {
        ListTag list = tag.m_128437_("members", Tag.TAG_COMPOUND);
        // A party without ids or members cannot be rebuilt and is dropped on load.
        if (!tag.m_128403_("id") || !tag.m_128403_("leader") || list.isEmpty()) return null;
        // The constructor seeds the leader as sole member; those entries are cleared so only the
        // saved list decides membership.
        Party party = new Party(tag.m_128342_("id"), tag.m_128342_("leader"), "", tag.m_128454_("formed"));
        party.members.clear();
        party.names.clear();
        party.perms.clear();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag e = list.m_128728_(i);
            if (!e.m_128403_("id")) continue;
            UUID m = e.m_128342_("id");
            // Duplicate member entries are skipped; the first one's name and perms are kept.
            if (party.members.contains(m)) continue;
            party.members.add(m);
            party.names.put(m, e.m_128461_("name"));
            // A missing perms tag reads as 0, giving that member no rights rather than DEFAULT.
            party.perms.put(m, e.m_128451_("perms"));
        }
        if (party.members.isEmpty()) return null;
        // If the saved leader is not among the members, the first listed member takes over.
        if (!party.members.contains(party.leader)) party.leader = party.members.get(0);
        return party;
    }
}
