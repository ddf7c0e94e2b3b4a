/*
 * Exercises the status dossier opened by the status-menu key. The helpers set gamerules,
 * technique, cursed power and a large experience grant before opening the screen. grades() grants
 * or revokes a range of sorcerer grade advancements. The tests click through tabs, INVEST, CLAIM
 * PROMOTION and BEGIN/END STUDY, checking each result in PlayerProgression or RankProgression
 * data. Some tests write that data directly and tick 20 before reading the screen again.
 */
package com.obsadex.jujutsuslop.gui;

import com.obsadex.jujutsuslop.progression.PlayerProgression;
import com.obsadex.jujutsuslop.progression.PromotionAssignments;
import com.obsadex.jujutsuslop.progression.RankProgression;
import launcher.Launcher;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class JujutsuStatusScreenTest {
    static final Launcher game = Launcher.boot();

    static void open() {
        game.mc.m_91152_(null);
        // These commands run in order before the key press, so the key finds overhauled
        // progression enabled, technique 5 set and points available to spend.
        for (String l : List.of("/gamerule jslopOverhauledProgression true", "/gamerule jslopProgressionLength 1", "/jjcvar PlayerCurseTechnique 5",
                "/jjcvar PlayerCurseTechnique2 0", "/jjcvar PlayerCursePowerFormer 200", "/jslopprogression experience 100000"))
            game.run(l);
        game.run("press key.jujutsuslop.open_status_menu");
        game.run("release key.jujutsuslop.open_status_menu");
        game.run("screen");
    }

    static void advancement(String path, boolean done) {
        game.run("/advancement " + (done ? "grant" : "revoke") + " Dev only jujutsucraft:" + path);
    }

    /**
     * Starts at index 1, so IDS[0] is never touched. Each index up to granted is granted and each
     * later one is revoked. For example, grades(2) grants 1 and 2 and revokes the rest, while
     * grades(0) revokes all from index 1.
     */
    static void grades(int granted) {
        for (int i = 1; i < PromotionAssignments.IDS.length; i++) advancement("sorcerer_grade_" + PromotionAssignments.IDS[i], i <= granted);
    }

    // J3: K opens the dossier, its four tabs draw their text, and INVEST buys one track level.
    @Test
    void kKeyOpensDossierWithFourTabsAndInvestBuysALevel() {
        game.mc.m_91152_(null);
        game.run("/gamerule jslopOverhauledProgression false");
        // With overhauled progression off, the key returns a refusal message and, as checked
        // below, opens no screen.
        String refused = game.run("press key.jujutsuslop.open_status_menu");
        assertTrue(refused.contains("Overhauled progression is disabled."), refused);
        game.run("release key.jujutsuslop.open_status_menu");
        assertNull(game.mc.screen);
        open();
        assertTrue(game.run("screen").contains("text: PROMOTION ASSIGNMENTS"));
        game.run("click CE Fundamentals");
        assertTrue(game.run("screen").contains("text: 02 / CE FUNDAMENTALS"));
        game.run("click Sorcery Breakthroughs");
        assertTrue(game.run("screen").contains("text: 03 / SORCERY BREAKTHROUGHS"));
        game.run("click Missions");
        assertTrue(game.run("screen").contains("text: 04 / MISSIONS"));
        game.run("click CE Fundamentals");
        game.run("screen");
        game.run("click Recovery");
        assertTrue(game.run("screen").contains("text: RECOVERY"));
        // Records the level and points before the purchase, because the expected cost is computed
        // from the level as it was before INVEST.
        int level = PlayerProgression.investment(game.player, 2), points = PlayerProgression.points(game.player);
        game.run("click INVEST /");
        assertEquals(level + 1, PlayerProgression.investment(game.player, 2));
        assertEquals(points - com.obsadex.jujutsuslop.progression.ProgressionRules.cost(level), PlayerProgression.points(game.player));
        game.mc.m_91152_(null);
    }

    // J3: CLAIM PROMOTION grants the next grade only once two recommendations and the assessment are recorded.
    @Test
    void claimPromotionNeedsRecommendationsAndAssessment() {
        grades(0);
        open();
        RankProgression.initialize(game.player);
        // With seals 0b0011 the claim leaves the grade at 0. Setting 0b1011, which adds bit 3,
        // makes the same claim succeed.
        RankProgression.data(game.player).m_128405_("seals", 0b0011);
        game.run("tick 20");
        game.run("screen");
        game.run("click CLAIM PROMOTION");
        assertEquals(0, RankProgression.grade(game.player));
        RankProgression.data(game.player).m_128405_("seals", 0b1011);
        game.run("tick 20");
        game.run("screen");
        assertTrue(game.run("click CLAIM PROMOTION").contains("Rank recognized: Grade 4"));
        assertEquals(1, RankProgression.grade(game.player));
        assertTrue(game.run("screen").contains("text: NEXT / GRADE 3"));
        // Revokes the grades again so later tests start from grade 0.
        grades(0);
        game.mc.m_91152_(null);
    }

    // J3: BEGIN STUDY starts a focused breakthrough study once its track prerequisites are met; END STUDY is refused in the first ten seconds.
    @Test
    void beginStudyNeedsPrerequisitesAndEndStudyWaits() {
        advancement("mastery_simple_domain", false);
        open();
        var d = PlayerProgression.data(game.player);
        // Zeroes the study counters and track1, so the first BEGIN STUDY fails its prerequisite.
        d.m_128405_("studyTicks", 0);
        d.m_128405_("studyCooldown", 0);
        d.m_128405_("track1", 0);
        game.run("tick 20");
        game.run("click Sorcery Breakthroughs");
        game.run("screen");
        game.run("click Simple Domain");
        game.run("screen");
        game.run("click BEGIN STUDY");
        assertFalse(PlayerProgression.study(game.player));
        d.m_128405_("track1", 1);
        // Math.max keeps a track3 level already above 1 instead of lowering it.
        d.m_128405_("track3", Math.max(1, d.m_128451_("track3")));
        game.run("tick 20");
        game.run("screen");
        assertTrue(game.run("click BEGIN STUDY").contains("Studying Simple Domain"));
        assertEquals(1, d.m_128451_("studyTarget"));
        game.run("screen");
        game.run("click END STUDY");
        // Ending the study right after it starts is refused, so the study is still active.
        assertTrue(PlayerProgression.study(game.player));
        // 3000 ticks is 150 seconds at 20 ticks per second, well past the ten-second wait, so the
        // next END STUDY is accepted.
        d.m_128405_("studyTicks", 3000);
        game.run("tick 20");
        game.run("screen");
        game.run("click END STUDY");
        assertFalse(PlayerProgression.study(game.player));
        game.mc.m_91152_(null);
    }
}
