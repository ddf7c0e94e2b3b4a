package com.obsadex.jujutsuslop.progression;

import launcher.Launcher;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

public class MissionDebriefTest {
    static final Launcher game = Launcher.boot();

    private void enterDebrief() {
        game.run("/gamerule jslopOverhauledProgression true");
        game.run("/jjcvar PlayerCurseTechnique 5");
        ResourceKey<net.minecraft.world.level.Level> key = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("jujutsuslop", "mission/j2test"));
        ServerLevel level = game.server.m_129880_(key) != null ? game.server.m_129880_(key) : game.server.createLevel(key);
        CompoundTag back = new CompoundTag();
        back.m_128359_("dimension", "minecraft:overworld");
        back.m_128347_("y", 64);
        RankProgression.data(game.player).m_128365_("instanceReturn", back);
        MissionInstances.transfer(game.player, level, 0.5, 64, 0.5, 0, 0);
        MissionDebrief.begin(game.player);
        game.mc.m_91152_(null);
        game.run("tick 10");
    }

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
        try {
            var warded = MissionInstances.class.getDeclaredField("WARDED");
            warded.setAccessible(true);
            ((java.util.Map<?, ?>) warded.get(null)).remove(game.player.m_20148_());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    // J4: holding End during a debrief pulses the server's return hold; releasing resets it.
    @Test
    void returnKeyHoldIsCountedByTheServer() {
        enterDebrief();
        assertTrue(MissionDebrief.canReturn(game.player));
        game.run("press key.jujutsuslop.return_from_mission");
        game.run("tick 20");
        int held = RankProgression.data(game.player).m_128451_("returnHold");
        assertTrue(held >= 15, "hold " + held);
        game.run("release key.jujutsuslop.return_from_mission");
        assertEquals(0, RankProgression.data(game.player).m_128451_("returnHold"));
        assertTrue(MissionDebrief.active(game.player));
    }

    // J4: F8 cycles the quest HUD through full, compressed and hidden.
    @Test
    void questHudToggleCycles() {
        enterDebrief();
        PlayerProgression.sync(game.player);
        String[] shown = new String[4];
        for (int i = 0; i < 4; i++) {
            String hud = game.run("hud");
            shown[i] = hud.contains("COMPRESS") ? "full" : hud.contains("HIDE / SHOW") ? "compressed" : "hidden";
            game.run("press key.jujutsuslop.toggle_quest_hud");
            game.run("release key.jujutsuslop.toggle_quest_hud");
        }
        assertEquals(shown[0], shown[3]);
        assertEquals(java.util.Set.of("full", "compressed", "hidden"), java.util.Set.of(shown[0], shown[1], shown[2]));
    }
}
