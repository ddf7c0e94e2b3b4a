/*
 * Covers how killing cursed spirits feeds the CSM capture chain. A punched spirit leaves an orb
 * whose records are counted across the inventory, and a captured record becomes a stored spirit
 * shown in the client tab. A deployed unique spirit, used on by a CT 18 player, returns to its own
 * roster entry. Spirits come from CsmTestSpirits at 1 health, and counts are compared with values
 * taken beforehand, so leftovers from earlier tests do not matter.
 */
package com.obsadex.jujutsuslop.csm;

import launcher.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** J18: capturing a loose cursed spirit (summoned by /summon with its tag) that a CT 51 user punches dead. */
class CsmCapturePassiveTest {
    static final Launcher game = Launcher.boot();

    /**
     * Sums records over all non-empty stacks, so one stack holding two records counts 2; the
     * number of stacks is measured separately.
     */
    static int orbRecords() {
        int n = 0;
        for (int i = 0; i < game.player.m_150109_().m_6643_(); i++) {
            ItemStack s = game.player.m_150109_().m_8020_(i);
            if (!s.m_41619_()) n += CsmCapturePassive.records(s).size();
        }
        return n;
    }

    @Test
    void killedSpiritBecomesOrbThenStoredSpirit() {
        int before = orbRecords();
        CsmTestSpirits.spawnLoose(game, "jujutsucraft:cursed_spirit_grade_16", 0, CsmTestSpirits.SPIRIT);
        game.run("attack jujutsucraft:cursed_spirit_grade_16");
        assertEquals(before + 1, orbRecords());
        game.run("tick 25");
        // Sums counts over all tab entries, so a new kind or one more of an existing kind both
        // raise the total by one.
        int kinds = ClientCsmCache.getTabEntries().stream().mapToInt(e -> e.count).sum();
        String id = CsmTestSpirits.capture(game, "jujutsucraft:cursed_spirit_grade_16");
        assertEquals("jujutsucraft:cursed_spirit_grade_16", CsmSpiritStorage.get(game.player, id).m_128461_("entity_type"));
        assertEquals(kinds + 1, ClientCsmCache.getTabEntries().stream().mapToInt(e -> e.count).sum());
    }

    @Test
    void onlyFreshUnownedSpiritsPayAnOrbAndOrbsStack() {
        int before = orbRecords();
        // The first spirit carries another owner's UUID and the second has no CursedSpirit tag;
        // neither adds an orb record.
        CsmTestSpirits.spawnLoose(game, "jujutsucraft:cursed_spirit_grade_16", 3, ",ForgeData:{CursedSpirit:1b,OWNER_UUID:\"someone\"}");
        game.run("attack jujutsucraft:cursed_spirit_grade_16");
        CsmTestSpirits.spawnLoose(game, "jujutsucraft:cursed_spirit_grade_16", 2, "");
        game.run("attack jujutsucraft:cursed_spirit_grade_16");
        assertEquals(before, orbRecords());
        int stacks = 0;
        // Non-empty stacks are counted before the two kechizu kills so the effect of stacking can
        // be measured.
        for (int i = 0; i < game.player.m_150109_().m_6643_(); i++) if (!game.player.m_150109_().m_8020_(i).m_41619_()) stacks++;
        // k runs 1 then 0, so each kechizu is summoned nearer than the one just killed.
        for (int k = 1; k >= 0; k--) {
            CsmTestSpirits.spawnLoose(game, "jujutsucraft:kechizu", k, CsmTestSpirits.SPIRIT);
            game.run("attack jujutsucraft:kechizu");
        }
        int after = 0;
        for (int i = 0; i < game.player.m_150109_().m_6643_(); i++) if (!game.player.m_150109_().m_8020_(i).m_41619_()) after++;
        assertEquals(before + 2, orbRecords());
        // Two new records but only one new stack, so the second orb joined the first.
        assertEquals(stacks + 1, after);
    }

    // A CT 18 player right-clicks their deployed unique spirit: it comes back to its own roster entry, not to the stack it was split from.
    @Test
    void rightClickedUniqueSpiritReturnsToItsOwnRosterEntry() {
        String type = "jujutsucraft:cursed_spirit_grade_15";
        // Keeps the first non-space token after "= " in the command output, the current technique,
        // for restoring in finally.
        String ct = game.run("/jjcvar PlayerCurseTechnique").replaceAll("(?s).*= (\\S+).*", "$1");
        // Snapshot of the data before the test; the finally block removes every key and puts this
        // snapshot back.
        CompoundTag saved = game.player.getPersistentData().m_6426_();
        try {
            game.run("/jjcvar PlayerCurseTechnique 18");
            // The roster is emptied first, so entries 0 and 1 come only from the calls below.
            CsmRoster.setSpirits(game.player, new ArrayList<>());
            CsmRoster.captureSpirit(game.player, type, "Grade 4", 20.0, 3.0, 0);
            CsmRoster.captureSpirit(game.player, type, "Grade 4", 20.0, 3.0, 0);
            CsmRoster.markUnique(game.player, 0);
            String uuid = CsmRoster.deploySpirit(game.player, 1).uuid;
            // The player's friend_num and the summon's friend_num_worker are both 7, and the
            // summon carries the deployed uuid and Dev's UUID, making it Dev's deployed spirit.
            game.player.getPersistentData().m_128347_("friend_num", 7.0);
            game.run("/summon " + type + " ~2 ~ ~ {ForgeData:{CursedSpirit:1b,CSM_SPIRIT_UUID:\"" + uuid
                    + "\",OWNER_UUID:\"" + game.player.m_20149_() + "\",friend_num_worker:7.0d}}");
            game.run("use on " + type);
            List<CsmSpiritData> roster = CsmRoster.getSpirits(game.player);
            assertEquals(1, roster.get(0).count);
            assertEquals(uuid, roster.get(1).uuid);
            assertEquals(1, roster.get(1).count);
        } finally {
            game.run("/kill @e[type=" + type + "]");
            CompoundTag pd = game.player.getPersistentData();
            // Keys are copied into a new list first, because removing from the live key set while
            // iterating it could throw.
            for (String key : new ArrayList<>(pd.m_128431_())) pd.m_128473_(key);
            pd.m_128391_(saved);
            game.run("/jjcvar PlayerCurseTechnique " + ct);
        }
    }
}
