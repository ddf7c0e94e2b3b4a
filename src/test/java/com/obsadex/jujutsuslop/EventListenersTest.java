/*
 * Covers two per-tick behaviours on the shared player: a Mahito technique (15) cast near a Sukuna,
 * and the double-jump effect that builds up at special grade. Each test grants or revokes the
 * special-grade advancement and then runs ticks, reading skill, health or the effect's amplifier
 * afterwards.
 */
package com.obsadex.jujutsuslop;

import launcher.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class EventListenersTest {
    static final Launcher game = Launcher.boot();

    // J29: a Mahito below special grade who casts near Sukuna is hurt and the skill is cancelled; special grade is exempt.
    @Test
    void mahitoSkillNearSukunaIsRepelled() {
        // Earlier Sukuna entities are discarded, so only the one summoned at x 20 counts for
        // range.
        for (Entity e : game.player.m_284548_().getAllEntities())
            if (e != game.player && "jujutsucraft:sukuna".equals(String.valueOf(ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_())))) e.m_142687_(Entity.RemovalReason.DISCARDED);
        game.run("/summon jujutsucraft:sukuna 20 64 0.5");
        game.run("/jjcvar PlayerCurseTechnique 15");
        game.run("tick 45");
        CompoundTag d = game.player.getPersistentData();
        game.run("/advancement revoke Dev only jujutsucraft:sorcerer_grade_special");
        game.player.m_21153_(game.player.m_21233_());

        // Skill 1505 is the short-reach case; skill 1520 below is repelled from the same spot, so
        // the same 20-block distance tells the two apart.
        d.m_128347_("skill", 1505);
        game.run("tick 1");
        assertEquals(1505.0, d.m_128459_("skill"), "20 blocks is beyond the 10-block reach of skill 1505");
        float hp = game.player.m_21223_();
        d.m_128347_("skill", 1520);
        // A repelled cast prints the message, resets skill to 0 and costs health, which the next
        // two lines check.
        assertTrue(game.run("tick 1").contains("Sukuna's soul repels your technique!"));
        assertEquals(0.0, d.m_128459_("skill"));
        assertTrue(game.player.m_21223_() < hp);

        game.run("tick 45");
        // Special grade is exempt, so skill 1520 comes through the tick unchanged.
        game.run("/advancement grant Dev only jujutsucraft:sorcerer_grade_special");
        d.m_128347_("skill", 1520);
        game.run("tick 1");
        assertEquals(1520.0, d.m_128459_("skill"));
        // Skill, grade and technique are reset for later tests.
        d.m_128347_("skill", 0);
        game.run("/advancement revoke Dev only jujutsucraft:sorcerer_grade_special");
        game.run("/jjcvar PlayerCurseTechnique 2");
    }

    // J29: a special-grade sorcerer standing on the ground builds the double-jump effect up to amplifier 4.
    @Test
    void specialGradeBuildsDoubleJump() {
        MobEffect dj = ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation("jujutsucraft", "double_jump_effect"));
        // The effect is taken off first, so the null check below sees only what the ticks add.
        game.player.m_21195_(dj);
        game.run("tick 10");
        assertNull(game.player.m_21124_(dj), "not without special grade");
        game.run("/advancement grant Dev only jujutsucraft:sorcerer_grade_special");
        game.run("tick 1");
        // One tick after the grant the effect is at amplifier 0, and ten more ticks bring it to 4.
        assertEquals(0, game.player.m_21124_(dj).m_19564_());
        game.run("tick 10");
        assertEquals(4, game.player.m_21124_(dj).m_19564_());
        game.run("/advancement revoke Dev only jujutsucraft:sorcerer_grade_special");
        game.player.m_21195_(dj);
    }
}
