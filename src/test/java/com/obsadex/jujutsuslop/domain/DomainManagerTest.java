/*
 * Checks domain instances and clashes by calling DomainManager's observe hooks and DomainClashes
 * directly on the server, then reading instance state and the player's level and position. The
 * caster helper seeds the persistent keys and domain effect a cast needs, and end clears them
 * again. Each test runs at its own far coordinates so domains don't overlap, and returns the
 * player to 0.5, 64, 0.5 afterwards. Clash tests register both casters with observe, run ticks
 * until the clash settles, and restore the gamerules and refinement that later tests rely on.
 */
package com.obsadex.jujutsuslop.domain;

import com.obsadex.jujutsuslop.RefinementPoints;
import com.obsadex.jujutsuslop.domain.clash.DomainClashes;
import com.obsadex.jujutsuslop.domain.clash.DomainTrialState;
import launcher.Launcher;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class DomainManagerTest {
    static final Launcher game = Launcher.boot();

    /**
     * Makes an entity look like an active caster. select picks the domain: 2, 8 and 1 are used
     * with the Unlimited Void, Skandha and Shrine hooks. The x, y and z_pos_doma keys put the
     * centre at y 64. The domain effect lasts 6000 ticks, five minutes at 20 ticks a second, far
     * longer than any test runs.
     */
    private static void caster(LivingEntity e, double x, double z, int select) {
        CompoundTag d = e.getPersistentData();
        d.m_128347_("select", select);
        d.m_128347_("x_pos_doma", x);
        d.m_128347_("y_pos_doma", 64);
        d.m_128347_("z_pos_doma", z);
        e.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get(), 6000, 0));
    }

    /**
     * Undoes caster by removing the domain and unstable effects and zeroing select and cnt1. After
     * one tick the clash tracker drops the cast, as the null checks that follow end assert.
     */
    private static void end(LivingEntity e) {
        e.m_21195_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
        e.m_21195_(JujutsucraftModMobEffects.UNSTABLE.get());
        e.getPersistentData().m_128347_("select", 0);
        e.getPersistentData().m_128347_("cnt1", 0);
    }

    // J21: Unlimited Void forms a managed instance with a shell, moves its members into the interior (the caster keeps the
    // domain through that travel) and returns them on collapse.
    @Test
    void unlimitedVoidTransfersAndReturnsMembers() {
        game.run("/gamerule jslopDomainClashes true");
        ServerLevel overworld = game.server.overworld();
        // Each test teleports far from the others so earlier instances, shells or terrain can't
        // reach this one.
        game.player.m_8999_(overworld, 300.5, 64, 300.5, 0, 0);
        caster(game.player, 300.5, 300.5, 2);
        // cnt1 is set before the formation hook is observed. The Skandha test sets it the same
        // way, and the Shrine test uses 34, its tableau tick.
        game.player.getPersistentData().m_128347_("cnt1", 5);
        DomainManager.observeUnlimitedVoidFormation(overworld, game.player);
        // Instances are keyed by the caster's UUID, and orElseThrow fails the test if formation
        // registered nothing.
        DomainInstance instance = DomainManager.byCaster(game.server, game.player.m_20148_()).orElseThrow();
        assertNotNull(DomainManager.entity(game.server, instance.shellEntityId()));
        // One active tick is enough to move members. The player must then be in the Unlimited Void
        // level, with the clash still active and no unstable effect.
        DomainManager.observeActiveTick(overworld, game.player);
        assertTrue(instance.transferred());
        assertEquals(DomainManager.UNLIMITED_VOID_LEVEL, game.player.m_9236_().m_46472_());
        assertTrue(DomainClashes.active(game.player));
        assertFalse(game.player.m_21023_(JujutsucraftModMobEffects.UNSTABLE.get()));
        // Collapse must put the player back in the overworld at the original x of 300.5 and remove
        // both the instance and its shell.
        DomainManager.observeCollapse((ServerLevel) game.player.m_9236_(), game.player, "test");
        assertSame(overworld, game.player.m_9236_());
        assertEquals(300.5, game.player.m_20185_(), 0.01);
        assertTrue(DomainManager.byCaster(game.server, game.player.m_20148_()).isEmpty());
        assertNull(DomainManager.entity(game.server, instance.shellEntityId()));
        // Ends the cast and returns the player to the spot every test finishes at.
        end(game.player);
        game.player.m_8999_(overworld, 0.5, 64, 0.5, 0, 0);
    }

    // J21: a clash the player overwhelms ends the rival's domain and pays one refinement point.
    @Test
    void overwhelmingClashRewardsRefinement() {
        game.run("/gamerule jslopDomainClashes true");
        // With both rules on, refinement 50 gives the power boost that the last test shows, so the
        // player overwhelms the rival.
        game.run("/gamerule jslopDomainRefinement true");
        game.run("/jjcvar PlayerCursePowerMAX 2000");
        game.run("/jjcvar PlayerCursePower 2000");
        game.run("/jslop refinement set Dev 50");
        ServerLevel overworld = game.server.overworld();
        game.player.m_8999_(overworld, -400.5, 64, 0.5, 0, 0);
        // The rival stands 5 blocks east of the player and casts with select 15, so the two
        // domains overlap.
        LivingEntity rival = JujutsucraftModEntities.MAHITO.get().m_20615_(overworld);
        rival.m_6027_(-395.5, 64, 0.5);
        overworld.m_7967_(rival);
        caster(game.player, -400.5, 0.5, 2);
        caster(rival, -395.5, 0.5, 15);
        // Both casts are registered with the clash tracker, and the 30 ticks that follow let the
        // clash settle before the outcome is read.
        DomainClashes.observe(game.player);
        DomainClashes.observe(rival);
        int before = RefinementPoints.getAvailable(game.player);
        game.run("tick 30");
        assertFalse(DomainClashes.active(rival));
        assertTrue(DomainClashes.active(game.player));
        // Winning must pay exactly one refinement point.
        assertEquals(before + 1, RefinementPoints.getAvailable(game.player));
        end(game.player);
        // A tick after end lets the tracker drop the cast, so get returns null.
        game.run("tick 1");
        assertNull(DomainClashes.get(game.player));
        rival.m_146870_();
        game.player.m_8999_(overworld, 0.5, 64, 0.5, 0, 0);
    }

    // J21: Captivating Skandha builds its island terrain around the interior anchor, lands the caster on shore and a captured guest at twice its offset, and returns the guest.
    @Test
    void captivatingSkandhaBuildsTerrainAndLandsCasterOnShore() {
        ServerLevel overworld = game.server.overworld();
        game.player.m_8999_(overworld, 600.5, 64, 600.5, 0, 0);
        // The guest starts 5 blocks east of the caster at x 605.5. Inside the domain it must stand
        // at the anchor's x plus 10, twice that offset, and after collapse back at 605.5.
        LivingEntity guest = JujutsucraftModEntities.MAHITO.get().m_20615_(overworld);
        guest.m_6027_(605.5, 64, 600.5);
        overworld.m_7967_(guest);
        caster(game.player, 600.5, 600.5, 8);
        game.player.getPersistentData().m_128347_("cnt1", 5);
        DomainManager.observeCaptivatingSkandhaFormation(overworld, game.player);
        DomainInstance instance = DomainManager.byCaster(game.server, game.player.m_20148_()).orElseThrow();
        // Formation builds 15 terrain chunks up front, and the first active tick adds one more,
        // giving 16.
        assertEquals(15, instance.skandhaChunksBuilt());
        DomainManager.observeActiveTick(overworld, game.player);
        assertEquals(16, instance.skandhaChunksBuilt());
        ServerLevel interior = (ServerLevel) game.player.m_9236_();
        assertEquals(DomainManager.CAPTIVATING_SKANDHA_LEVEL, interior.m_46472_());
        Vec3 anchor = instance.interiorAnchor();
        // This is the surface height at offset 0, 0 from the anchor. The caster must land within
        // one block of it, and the block just under it in the anchor column must be built.
        double surface = DomainManager.interiorSurfaceY(instance, 0, 0);
        assertEquals(surface, game.player.m_20186_(), 1.0);
        assertFalse(interior.m_8055_(BlockPos.m_274561_(anchor.f_82479_, surface - 1, anchor.f_82481_)).m_60795_());
        // The guest is looked up by UUID in whichever level now holds it, rather than through the
        // original reference.
        Entity inside = DomainManager.entity(game.server, guest.m_20148_());
        assertSame(interior, inside.m_9236_());
        assertEquals(anchor.f_82479_ + 10, inside.m_20185_(), 1.0);
        DomainManager.observeCollapse(interior, game.player, "test");
        assertSame(overworld, game.player.m_9236_());
        Entity back = DomainManager.entity(game.server, guest.m_20148_());
        assertSame(overworld, back.m_9236_());
        assertEquals(605.5, back.m_20185_(), 0.01);
        back.m_146870_();
        end(game.player);
        game.player.m_8999_(overworld, 0.5, 64, 0.5, 0, 0);
    }

    // J21: Malevolent Shrine forms only while cnt2 is zero, carves its river valley and sets out the shrine tableau at tick 34.
    @Test
    void malevolentShrineBuildsValleyAndTableau() {
        ServerLevel overworld = game.server.overworld();
        game.player.m_8999_(overworld, -600.5, 64, 600.5, 0, 0);
        caster(game.player, -600.5, 600.5, 1);
        game.player.getPersistentData().m_128347_("cnt1", 34);
        // With cnt2 at 1 the formation hook must register nothing. Setting it to 0 and observing
        // again forms the domain.
        game.player.getPersistentData().m_128347_("cnt2", 1);
        DomainManager.observeMalevolentShrineFormation(overworld, game.player);
        assertTrue(DomainManager.byCaster(game.server, game.player.m_20148_()).isEmpty());
        game.player.getPersistentData().m_128347_("cnt2", 0);
        DomainManager.observeMalevolentShrineFormation(overworld, game.player);
        DomainInstance instance = DomainManager.byCaster(game.server, game.player.m_20148_()).orElseThrow();
        // Formation alone reaches 68 chunks with the palms built, and the active tick below adds 3
        // more for 71.
        assertEquals(68, instance.skandhaChunksBuilt());
        assertTrue(instance.skandhaPalmsBuilt());
        ServerLevel interior = game.server.m_129880_(DomainManager.MALEVOLENT_SHRINE_LEVEL);
        Vec3 anchor = instance.interiorAnchor();
        // The block at y 1 in the anchor column must be the expected valley block.
        assertSame(Blocks.f_50214_, interior.m_8055_(BlockPos.m_274561_(anchor.f_82479_, 1, anchor.f_82481_)).m_60734_());
        // Counts interior entities tagged with this instance id under jslop_domain_instance. The
        // tableau at cnt1 34 must have placed 34 of them.
        long skeletons = java.util.stream.StreamSupport.stream(interior.getAllEntities().spliterator(), false)
                .filter(e -> instance.instanceId().toString().equals(e.getPersistentData().m_128461_("jslop_domain_instance"))).count();
        assertEquals(34, skeletons);
        // The active tick moves the caster into the Malevolent Shrine level and extends the
        // terrain.
        DomainManager.observeActiveTick(overworld, game.player);
        assertEquals(71, instance.skandhaChunksBuilt());
        assertEquals(DomainManager.MALEVOLENT_SHRINE_LEVEL, game.player.m_9236_().m_46472_());
        DomainManager.observeCollapse((ServerLevel) game.player.m_9236_(), game.player, "test");
        assertSame(overworld, game.player.m_9236_());
        // cnt2 is reset so it doesn't block formation in later runs.
        game.player.getPersistentData().m_128347_("cnt2", 0);
        end(game.player);
        game.player.m_8999_(overworld, 0.5, 64, 0.5, 0, 0);
    }

    // J21: evenly matched domains hold in a stalemate; an open rival sieges the closed shell, a hit costs stability, and a Trial pauses until the clash ends.
    @Test
    void evenClashStalematesWhileOpenRivalSiegesShell() {
        game.run("/gamerule jslopDomainClashes true");
        // With refinement off, the refinement count must stay unchanged through the clash.
        game.run("/gamerule jslopDomainRefinement false");
        game.run("/jjcvar PlayerCursePowerMAX 2000");
        game.run("/jjcvar PlayerCursePower 2000");
        ServerLevel overworld = game.server.overworld();
        game.player.m_8999_(overworld, -800.5, 64, 0.5, 0, 0);
        LivingEntity rival = JujutsucraftModEntities.MAHITO.get().m_20615_(overworld);
        rival.m_6027_(-795.5, 64, 0.5);
        overworld.m_7967_(rival);
        caster(game.player, -800.5, 0.5, 2);
        caster(rival, -795.5, 0.5, 15);
        // The rival's domain effect is re-applied at amplifier 1 while the player's stays at 0.
        // The assertions then expect the player's shell under siege and the rival's shell still at
        // 100.
        rival.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get(), 6000, 1));
        // The player's existing instance is removed first so that both sides end up with the same
        // effect at amplifier 29 and the clash is even.
        game.player.m_21195_(MobEffects.f_19600_);
        game.player.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 6000, 29));
        rival.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 6000, 29));
        DomainClashes.observe(game.player);
        DomainClashes.observe(rival);
        int before = RefinementPoints.getAvailable(game.player);
        // Thirty ticks let the clash settle, and even power must leave both sides active and
        // contested.
        game.run("tick 30");
        DomainClashes.Cast mine = DomainClashes.get(game.player), theirs = DomainClashes.get(rival);
        assertTrue(DomainClashes.active(game.player) && DomainClashes.active(rival));
        assertTrue(mine.contested && theirs.contested);
        // No hit has landed yet, so the player's stability is still exactly 100.
        assertEquals(100.0, mine.stability, 1e-9);
        assertEquals(100.0, theirs.shell, 1e-9);
        assertTrue(mine.shell < 100.0);
        // Health dropping from 20 to 10 counts as a hit, and the next tick must lower stability
        // below 100.
        DomainClashes.healthChanged(game.player, 20F, 10F);
        game.run("tick 1");
        assertTrue(mine.stability < 100.0);
        assertEquals(before, RefinementPoints.getAvailable(game.player));
        CompoundTag data = game.player.getPersistentData();
        // With skill 2719 and cnt1 7 set, pauseOrResume pauses while the clash lasts and zeroes
        // skill. After the rival ends and a tick passes, it returns false and restores skill 2719
        // and cnt1 7.
        data.m_128347_("skill", 2719);
        data.m_128347_("cnt1", 7);
        assertTrue(DomainTrialState.pauseOrResume(game.player));
        assertEquals(0, data.m_128459_("skill"));
        end(rival);
        game.run("tick 1");
        assertFalse(DomainTrialState.pauseOrResume(game.player));
        assertEquals(2719, data.m_128459_("skill"));
        assertEquals(7, data.m_128459_("cnt1"));
        data.m_128347_("skill", 0);
        // Removes the cursed technique effect and the amplifier-29 effect added above, so later
        // tests start without them.
        game.player.m_21195_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
        game.player.m_21195_(MobEffects.f_19600_);
        end(game.player);
        game.run("tick 1");
        assertNull(DomainClashes.get(game.player));
        rival.m_146870_();
        game.player.m_8999_(overworld, 0.5, 64, 0.5, 0, 0);
        // Turns refinement back on for the tests that follow.
        game.run("/gamerule jslopDomainRefinement true");
    }

    // J21: a player overwhelmed by a far stronger rival loses the domain and earns no refinement.
    @Test
    void overwhelmedPlayerLosesDomainWithoutReward() {
        game.run("/gamerule jslopDomainClashes true");
        game.run("/gamerule jslopDomainRefinement true");
        game.run("/jjcvar PlayerCursePowerMAX 2000");
        game.run("/jjcvar PlayerCursePower 2000");
        // The player's refinement is saved and set to 0 here, then restored at the end.
        int refinement = RefinementPoints.getRefinement(game.player);
        game.run("/jslop refinement set Dev 0");
        ServerLevel overworld = game.server.overworld();
        game.player.m_8999_(overworld, -1200.5, 64, 0.5, 0, 0);
        LivingEntity rival = JujutsucraftModEntities.MAHITO.get().m_20615_(overworld);
        rival.m_6027_(-1195.5, 64, 0.5);
        overworld.m_7967_(rival);
        // Only the rival gets this effect, at amplifier 39, which makes it far stronger than the
        // player.
        rival.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 6000, 39));
        caster(game.player, -1200.5, 0.5, 2);
        caster(rival, -1195.5, 0.5, 15);
        DomainClashes.observe(game.player);
        DomainClashes.observe(rival);
        int before = RefinementPoints.getAvailable(game.player);
        // After 30 ticks the player's domain must be gone while the rival's remains.
        game.run("tick 30");
        assertFalse(DomainClashes.active(game.player));
        assertTrue(DomainClashes.active(rival));
        // Losing pays nothing, so available refinement is unchanged.
        assertEquals(before, RefinementPoints.getAvailable(game.player));
        end(game.player);
        end(rival);
        game.run("tick 1");
        rival.m_146870_();
        game.player.m_8999_(overworld, 0.5, 64, 0.5, 0, 0);
        game.run("/jslop refinement set Dev " + refinement);
    }

    // J21: spent domain refinement raises a caster's clash power only while both clash and refinement rules are on.
    @Test
    void refinementRaisesClashPowerOnlyUnderBothRules() {
        int refinement = RefinementPoints.getRefinement(game.player);
        game.run("/jslop refinement set Dev 0");
        game.run("/gamerule jslopDomainClashes true");
        game.run("/gamerule jslopDomainRefinement true");
        // This is the baseline power at refinement 0. Raising refinement to 50 must raise it, and
        // turning off either rule must give exactly the baseline again, hence the 1e-12 tolerance.
        double plain = DomainClashes.power(game.player);
        game.run("/jslop refinement set Dev 50");
        assertTrue(DomainClashes.power(game.player) > plain);
        game.run("/gamerule jslopDomainRefinement false");
        assertEquals(plain, DomainClashes.power(game.player), 1e-12);
        game.run("/gamerule jslopDomainRefinement true");
        game.run("/gamerule jslopDomainClashes false");
        assertEquals(plain, DomainClashes.power(game.player), 1e-12);
        game.run("/gamerule jslopDomainClashes true");
        // Restores the refinement saved at the start.
        game.run("/jslop refinement set Dev " + refinement);
    }
}
