package com.obsadex.jujutsuslop.progression;

import com.obsadex.jujutsuslop.network.PacketProgressionSnapshot;
import launcher.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

public class MissionDebriefTest {
    static final Launcher game = Launcher.boot();

    /**
     * Puts Dev into the mission/j2test instance with a stored return point, then opens the
     * debrief.
     */
    private void enterDebrief() {
        game.run("/gamerule jslopOverhauledProgression true");
        game.run("/jjcvar PlayerCurseTechnique 5");
        ResourceKey<net.minecraft.world.level.Level> key = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("jujutsuslop", "mission/j2test"));
        // The level is created only when the server has none under this key, so every test can
        // call this.
        ServerLevel level = game.server.m_129880_(key) != null ? game.server.m_129880_(key) : game.server.createLevel(key);
        // The return point is stored under instanceReturn before the transfer; home() removes it
        // again.
        CompoundTag back = new CompoundTag();
        back.m_128359_("dimension", "minecraft:overworld");
        back.m_128347_("y", 64);
        RankProgression.data(game.player).m_128365_("instanceReturn", back);
        MissionInstances.transfer(game.player, level, 0.5, 64, 0.5, 0, 0);
        MissionDebrief.begin(game.player);
        // Any open screen is closed first, then 10 ticks pass so the HUD read afterwards reflects
        // the debrief.
        game.mc.m_91152_(null);
        game.run("tick 10");
    }

    /**
     * Runs after every test, including failed ones, so the next test starts in the overworld with
     * no debrief, return point or ward.
     */
    @AfterEach
    void home() {
        game.run("release key.jujutsuslop.return_from_mission");
        MissionDebrief.clear(game.player);
        RankProgression.data(game.player).m_128473_("instanceReturn");
        MissionInstances.transfer(game.player, game.server.m_129783_(), 0.5, 64, 0.5, 0, 0);
        unward();
        game.run("tick 2");
    }

    /** Arriving in a mission gives a 200-tick ward that outlasts a quick return home; it is dropped so later tests' hits land. */
    public static void unward() {
        // WARDED is private and reached by reflection; if that field is renamed, every caller
        // fails with IllegalStateException.
        try {
            var warded = MissionInstances.class.getDeclaredField("WARDED");
            warded.setAccessible(true);
            ((java.util.Map<?, ?>) warded.get(null)).remove(game.player.m_20148_());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Where the quest HUD's objective row points its bearing: the position the server syncs to the client with the row. */
    public static BlockPos objective(int row) {
        // Reads the client's last received snapshot; type 10 selects the compound entries of the
        // rows list.
        return BlockPos.m_122022_(PacketProgressionSnapshot.client.m_128469_("quest").m_128437_("rows", 10).m_128728_(row).m_128454_("pos"));
    }

    /**
     * After a deployment: Dev, if still in the mission's level, holds End (the debrief's return, or abandoning); stands in the
     * overworld at 0.5 64 0.5; the mission level's entities are gone and Dev's progression data is as saved before.
     */
    public static void returnHome(ServerLevel mission, CompoundTag progression) {
        game.mc.m_91152_(null);
        game.run("release key.sneak");
        // End is held only while Dev is still inside an instance; outside one there is nothing to
        // return from.
        if (MissionInstances.isInstance(game.player.m_9236_().m_46472_())) {
            game.run("press key.jujutsuslop.return_from_mission");
            game.run("tick 45");
            game.run("release key.jujutsuslop.return_from_mission");
        }
        // The travel runs either way, so Dev ends at 0.5 64 0.5 whether or not the return fired.
        game.run("travel minecraft:overworld 0.5 64 0.5");
        List<Entity> left = new ArrayList<>();
        // Players are skipped so Dev is never removed; a null or non-instance level is left alone,
        // which keeps overworld entities.
        if (mission != null && MissionInstances.isInstance(mission.m_46472_())) mission.getAllEntities().forEach(e -> { if (!(e instanceof Player)) left.add(e); });
        left.forEach(Entity::m_146870_);
        // The saved progression is put back and synced so the client HUD matches it.
        game.player.getPersistentData().m_128365_(PlayerProgression.KEY, progression);
        PlayerProgression.sync(game.player);
        unward();
    }

    // J4: F8 cycles the quest HUD through full, compressed and hidden.
    @Test
    void questHudToggleCycles() {
        enterDebrief();
        PlayerProgression.sync(game.player);
        // Four readings across three presses: the fourth must equal the first, and the first three
        // must all differ.
        String[] shown = new String[4];
        for (int i = 0; i < 4; i++) {
            String hud = game.run("hud");
            // A full HUD is recognised by its COMPRESS label and a compressed one by HIDE / SHOW;
            // the checks run in that order.
            shown[i] = hud.contains("COMPRESS") ? "full" : hud.contains("HIDE / SHOW") ? "compressed" : "hidden";
            game.run("press key.jujutsuslop.toggle_quest_hud");
            game.run("release key.jujutsuslop.toggle_quest_hud");
        }
        assertEquals(shown[0], shown[3]);
        assertEquals(java.util.Set.of("full", "compressed", "hidden"), java.util.Set.of(shown[0], shown[1], shown[2]));
    }
}
