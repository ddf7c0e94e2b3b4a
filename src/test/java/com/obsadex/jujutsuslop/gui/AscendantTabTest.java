/*
 * Drives the booted game through Launcher text commands (slash commands, key presses, clicks,
 * ticks and screen reads) to check the Ascendant tab and its keys: buying and recovering the
 * Binding Vow, the Perfect Body pact, the cursed finger with its absorbed technique, the Open
 * Domain toggle and unlocks, and the technique starter key. Every test acts on the same static
 * game and its player "Dev", whose persistent data and items outlive a test. So each test first
 * clears the flags and items it reads, and most remove them again at the end.
 */
package com.obsadex.jujutsuslop.gui;

import com.obsadex.jujutsuslop.AdvTechPoints;
import com.obsadex.jujutsuslop.KeyModifiersTest;
import com.obsadex.jujutsuslop.ModItems;
import com.obsadex.jujutsuslop.network.ModNetwork;
import com.obsadex.jujutsuslop.network.PacketToggleAbsorbedTechnique;
import launcher.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class AscendantTabTest {
    /**
     * Built once when the class loads; every test and both helpers share this game, its player,
     * its server and its client.
     */
    static final Launcher game = Launcher.boot();

    /**
     * Sums the counts (m_41613_) of every stack whose item is the Binding Vow, so two stacks of 1
     * and one of 2 give 4.
     */
    static int vows() {
        return game.player.m_150109_().f_35974_.stream().filter(s -> s.m_41720_() == ModItems.BINDING_VOW.get()).mapToInt(ItemStack::m_41613_).sum();
    }

    /**
     * Discards every entity of the given id except the player, then summons one at (2, 64, 2) and
     * returns it. The discard step means the scan can only match the new one.
     */
    static Mob summonNear(String id) {
        for (Entity e : game.player.m_284548_().getAllEntities())
            if (e != game.player && id.equals(String.valueOf(net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_())))) e.m_142687_(Entity.RemovalReason.DISCARDED);
        game.run("/summon " + id + " 2 64 2");
        Mob found = null;
        for (Entity e : game.player.m_284548_().getAllEntities())
            if (e instanceof Mob m && e.m_6095_() != null && id.equals(net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_()).toString()) && m.m_6084_()) found = m;
        return found;
    }

    // J9: buy the Binding Vow on the Ascendant (Perfect Body) page, seal the pact with a weakened Mahito, hide the four arms.
    @Test
    void perfectBodyPactFromPurchaseToFourArms() {
        // d is the server player's persistent data; the assertions below read its flags directly.
        CompoundTag d = game.player.getPersistentData();
        game.run("/jjcvar PlayerCurseTechnique 0");
        game.run("/gamerule jslopPerfectBody true");
        // Removes the three flags and every Binding Vow stack so the purchase starts from nothing
        // and vows() starts at 0.
        for (String k : List.of("perfect_body", "binding_vow_purchased", "jslop_hide_four_arms")) d.m_128473_(k);
        game.player.m_150109_().f_35974_.replaceAll(s -> s.m_41720_() == ModItems.BINDING_VOW.get() ? ItemStack.f_41583_ : s);
        game.run("/advancement grant Dev only jujutsucraft:sorcerer_grade_1");
        game.run("/jslop advtech add Dev 15");
        // Read after the 15 points are added, so the check after the click measures only the
        // purchase's cost of 15.
        int atp = AdvTechPoints.getAvailable(game.player);

        // The client screen is set to null before each menu key press, so the key opens the menu
        // afresh.
        game.mc.m_91152_(null);
        game.run("press key.jujutsuslop.open_menu");
        assertTrue(game.run("screen").contains("button: [Purchase Binding Vow]"));
        game.run("click Purchase Binding Vow");
        assertEquals(atp - 15, AdvTechPoints.getAvailable(game.player));
        assertEquals(1, vows());
        assertTrue(d.m_128471_("binding_vow_purchased"));

        game.mc.m_91152_(null);
        // Selects the slot of the first Binding Vow stack; get() throws here if the purchase gave
        // none.
        game.player.m_150109_().f_35977_ = game.player.m_150109_().f_35974_.indexOf(game.player.m_150109_().f_35974_.stream().filter(s -> s.m_41720_() == ModItems.BINDING_VOW.get()).findFirst().get());
        Mob mahito = summonNear("jujutsucraft:mahito");
        // Mahito is brought down to 40 before the vow is used on it.
        mahito.m_21153_(40f);
        game.run("use on jujutsucraft:mahito");
        assertTrue(game.mc.f_91080_ instanceof PactDialogueScreen);
        assertTrue(mahito.m_21525_());
        // Waits 58 ticks, then holds space. The loop polls at most 60 ticks, drawing the screen
        // each tick, and stops as soon as perfect_body is set. A stalled pact therefore fails the
        // assertion below instead of looping forever.
        game.run("tick 58");
        game.run("press space");
        for (int i = 0; i < 60 && !d.m_128471_("perfect_body"); i++) {
            game.run("screen");
            game.run("tick 1");
        }
        game.run("release space");
        assertTrue(d.m_128471_("perfect_body"));
        // Sealing the pact uses up the single vow.
        assertEquals(0, vows());
        assertTrue(mahito.m_20147_());

        game.mc.m_91152_(null);
        game.run("press key.jujutsuslop.open_menu");
        game.run("screen");
        // The Four Arms button sets jslop_hide_four_arms, and its label then reads Show Four Arms.
        game.run("click Four Arms");
        assertTrue(d.m_128471_("jslop_hide_four_arms"));
        assertTrue(game.run("screen").contains("button: [Show Four Arms]"));
        game.mc.m_91152_(null);
        // Revokes the grade-1 advancement so it does not carry into later tests.
        game.run("/advancement revoke Dev only jujutsucraft:sorcerer_grade_1");
    }
    // J9: the vessel keys (cursed object, absorbed technique) and the Open Domain toggle key.
    @Test
    void cursedFingerAbsorbedTechniqueAndOpenDomainKeys() {
        CompoundTag d = game.player.getPersistentData();
        // Clears the vessel keys first so a secondary technique left by an earlier run cannot
        // change the toggles below.
        for (String k : List.of("jujutsuslop_secondary_ct", "jujutsuslop_original_ct", "jujutsuslop_absorbed_active", "open_domain_toggled", "open_domain_unlocked")) d.m_128473_(k);
        // Technique 2 is the vessel's own; the second toggle is expected to return to 2.0.
        game.run("/jjcvar PlayerCurseTechnique 2");
        game.run("/gamerule jslopCursedObjectTransformation true");
        game.run("/gamerule jslopOpenDomain true");
        game.run("/jslop unlockCOT Dev");
        game.mc.m_91152_(null);
        // Each action gets its own spare F key so the presses below can name the action.
        game.run("bind key.jujutsuslop.transform_to_cursed_object f20");
        game.run("bind key.jujutsuslop.toggle_absorbed_technique f21");
        game.run("bind key.jujutsuslop.toggle_open_domain f22");

        game.run("press key.jujutsuslop.transform_to_cursed_object");
        game.run("release key.jujutsuslop.transform_to_cursed_object");
        var inv = game.player.m_150109_().f_35974_;
        int slot = -1;
        // Keeps the last slot holding a Cursed Finger; -1 means none was given.
        for (int i = 0; i < inv.size(); i++) if (inv.get(i).m_41720_() == ModItems.CURSED_FINGER.get()) slot = i;
        assertTrue(slot >= 0 && slot < 9, "finger given in the hotbar");
        // The finger is named after the player, here "Dev".
        assertEquals("Dev's Finger", inv.get(slot).m_41786_().getString());
        game.player.m_150109_().f_35977_ = slot;
        Mob megumi = summonNear("jujutsucraft:fushiguro_megumi");
        megumi.m_21153_(30f);
        // Using the finger on Megumi (health 30) kills it and stores technique 6 as the secondary
        // one.
        game.run("use on jujutsucraft:fushiguro_megumi");
        assertFalse(megumi.m_6084_());
        assertEquals(6.0, d.m_128459_("jujutsuslop_secondary_ct"));

        // The first toggle makes the absorbed 6 the current technique, and the second toggle
        // brings back 2.
        game.run("press key.jujutsuslop.toggle_absorbed_technique");
        game.run("release key.jujutsuslop.toggle_absorbed_technique");
        assertEquals(6.0, PacketToggleAbsorbedTechnique.getPlayerCurseTechnique(game.player));
        game.run("press key.jujutsuslop.toggle_absorbed_technique");
        game.run("release key.jujutsuslop.toggle_absorbed_technique");
        assertEquals(2.0, PacketToggleAbsorbedTechnique.getPlayerCurseTechnique(game.player));

        // The unlock command reports "result 1" when it succeeds.
        assertTrue(game.run("/jslop unlockOpenDomain Dev").contains("result 1"));
        game.run("press key.jujutsuslop.toggle_open_domain");
        game.run("release key.jujutsuslop.toggle_open_domain");
        assertTrue(d.m_128471_("open_domain"));
        // The flag is also read from the client player's data, which shows the toggle state
        // reached the client.
        assertTrue(game.mc.f_91074_.getPersistentData().m_128471_("open_domain_toggled"));
        // With technique 1 the key press is refused, so open_domain_toggled stays true. Within 20
        // ticks the active open_domain is stripped.
        game.run("/jjcvar PlayerCurseTechnique 1");
        game.run("press key.jujutsuslop.toggle_open_domain");
        game.run("release key.jujutsuslop.toggle_open_domain");
        assertTrue(d.m_128471_("open_domain_toggled"), "a restricted technique cannot toggle");
        game.run("tick 20");
        assertFalse(d.m_128471_("open_domain"), "a restricted technique strips the active open domain");
        game.run("/jjcvar PlayerCurseTechnique 2");
        KeyModifiersTest.unbind("key.jujutsuslop.transform_to_cursed_object", "key.jujutsuslop.toggle_absorbed_technique", "key.jujutsuslop.toggle_open_domain");
        // The vessel's original technique would otherwise come back at a later test's respawn.
        for (String k : List.of("jujutsuslop_secondary_ct", "jujutsuslop_original_ct", "jujutsuslop_absorbed_active", "open_domain_toggled", "open_domain_unlocked")) d.m_128473_(k);
    }

    // J9: the starter key gives the base mod's technique starter back; a second press while it is held gives none.
    @Test
    void starterKeyGivesOneStarter() {
        net.minecraft.world.item.Item starter = net.mcreator.jujutsucraft.init.JujutsucraftModItems.CURSED_TECHNIQUE_STARTER.get();
        // Removes all starters so the count starts at 0.
        game.player.m_150109_().f_35974_.replaceAll(s -> s.m_41720_() == starter ? ItemStack.f_41583_ : s);
        game.run("bind key.jujutsuslop.give_technique_starter f23");
        // Two presses in a row: the first gives a starter, and the second finds one held and gives
        // none, so the total is 1.
        for (int i = 0; i < 2; i++) {
            game.run("press key.jujutsuslop.give_technique_starter");
            game.run("release key.jujutsuslop.give_technique_starter");
        }
        assertEquals(1, game.player.m_150109_().f_35974_.stream().filter(s -> s.m_41720_() == starter).mapToInt(ItemStack::m_41613_).sum());
        KeyModifiersTest.unbind("key.jujutsuslop.give_technique_starter");
    }

    // J9: with a domain expansion given by command, the client itself refuses the Open Domain key: nothing is sent to the server.
    @Test
    void openDomainKeyRefusedOnClientDuringDomainExpansion() {
        // Keeps the text after "= " in the command output, so output ending "= 3" gives "3"; this
        // value is restored in the finally block.
        String ct = game.run("/jjcvar PlayerCurseTechnique").replaceAll("(?s).*= (\\S+).*", "$1");
        game.run("/jjcvar PlayerCurseTechnique 2");
        game.run("/jslop unlockOpenDomain Dev");
        // Gives the domain_expansion effect for 60 seconds at amplifier 0.
        game.run("/effect give Dev jujutsucraft:domain_expansion 60 0");
        game.mc.m_91152_(null);
        assertTrue(game.run("bind key.jujutsuslop.toggle_open_domain f22").contains("bound to"), "a key that the client could refuse");
        try {
            // Records the server delivery count before the presses; an unchanged count proves the
            // client sent no packet.
            int sent = ModNetwork.CHANNEL.deliveredToServer;
            game.run("press key.jujutsuslop.toggle_open_domain");
            game.run("release key.jujutsuslop.toggle_open_domain");
            assertEquals(sent, ModNetwork.CHANNEL.deliveredToServer, "the Open Domain toggle went to the server");
        } finally {
            KeyModifiersTest.unbind("key.jujutsuslop.toggle_open_domain");
            game.run("/effect clear Dev");
            game.player.getPersistentData().m_128473_("open_domain_unlocked");
            // After the flag is edited by hand, sync is called, as everywhere else in this class.
            com.obsadex.jujutsuslop.OpenDomain.sync(game.player);
            game.run("/jjcvar PlayerCurseTechnique " + ct);
        }
    }

    /**
     * One press of right, then 25 ticks with the screen drawn on each, before the caller reads the
     * screen.
     */
    static void turnOrrery() {
        game.run("press right");
        game.run("release right");
        for (int i = 0; i < 25; i++) { game.run("screen"); game.run("tick 1"); }
    }

    // J9: the Ascendant tab's rites unlock Cursed Object Transformation (20 ATP) and Open Domain (20 RP, 20 ATP).
    @Test
    void unlockCursedObjectAndOpenDomainFromTheOrrery() {
        CompoundTag d = game.player.getPersistentData();
        // Clears both unlocks and the Open Domain state so both rites are offered.
        for (String k : List.of("cursed_object_transform_unlocked", "open_domain_unlocked", "open_domain_toggled", "open_domain")) d.m_128473_(k);
        game.run("/gamerule jslopCursedObjectTransformation true");
        game.run("/gamerule jslopOpenDomain true");
        game.run("/advancement grant Dev only jujutsucraft:sorcerer_grade_special");
        // witnessed_open_domain is set and synced before the tab opens.
        d.m_128379_("witnessed_open_domain", true);
        com.obsadex.jujutsuslop.OpenDomain.sync(game.player);
        // Sets refinement to 50, then adds 20; rp is read afterwards as the base for the 20 RP
        // cost.
        game.run("/jslop refinement set Dev 50");
        game.run("/jslop refinement add Dev 20");
        // 40 ATP covers both 20-ATP rites; the second check expects atp - 40 in total.
        game.run("/jslop advtech add Dev 40");
        int atp = AdvTechPoints.getAvailable(game.player), rp = com.obsadex.jujutsuslop.RefinementPoints.getAvailable(game.player);

        com.obsadex.jujutsuslop.AdvancedJujutsuScreenTest.openTab("Ascendant");
        // The first turn shows the Cursed Object rite; once it is unlocked, its Unlock button is
        // gone.
        turnOrrery();
        assertTrue(game.run("screen").contains("button: [Unlock]"));
        game.run("click Unlock");
        assertTrue(d.m_128471_("cursed_object_transform_unlocked"));
        assertTrue(game.mc.f_91074_.getPersistentData().m_128471_("cursed_object_transform_unlocked"));
        assertEquals(atp - 20, AdvTechPoints.getAvailable(game.player));
        assertFalse(game.run("screen").contains("button: [Unlock]"));

        turnOrrery();
        game.run("click Unlock Open Domain");
        // Unlocking Open Domain also sets open_domain itself.
        assertTrue(d.m_128471_("open_domain_unlocked") && d.m_128471_("open_domain"));
        assertTrue(game.mc.f_91074_.getPersistentData().m_128471_("open_domain_unlocked"));
        assertEquals(atp - 40, AdvTechPoints.getAvailable(game.player));
        assertEquals(rp - 20, com.obsadex.jujutsuslop.RefinementPoints.getAvailable(game.player));
        game.mc.m_91152_(null);
        // Removing 2147483647 (Integer.MAX_VALUE) points takes away all refinement, whatever was
        // added.
        game.run("/jslop refinement remove Dev 2147483647");
        game.run("/advancement revoke Dev only jujutsucraft:sorcerer_grade_special");
        for (String k : List.of("open_domain_unlocked", "open_domain_toggled", "open_domain", "witnessed_open_domain")) d.m_128473_(k);
        com.obsadex.jujutsuslop.OpenDomain.sync(game.player);
    }

    // J9: a purchased Binding Vow that was lost is recovered for free from the Perfect Body station.
    @Test
    void recoverLostBindingVow() {
        CompoundTag d = game.player.getPersistentData();
        // The purchase flag is set without perfect_body and all vows are removed: a purchased vow
        // that was lost.
        d.m_128473_("perfect_body");
        d.m_128379_("binding_vow_purchased", true);
        game.run("/gamerule jslopPerfectBody true");
        game.player.m_150109_().f_35974_.replaceAll(s -> s.m_41720_() == ModItems.BINDING_VOW.get() ? ItemStack.f_41583_ : s);
        // Adds 1 ATP; an unchanged total after recovery shows the recovery costs nothing.
        game.run("/jslop advtech add Dev 1");
        int atp = AdvTechPoints.getAvailable(game.player);
        com.obsadex.jujutsuslop.AdvancedJujutsuScreenTest.openTab("Ascendant");
        assertTrue(game.run("screen").contains("button: [Recover Binding Vow]"));
        game.run("click Recover Binding Vow");
        assertEquals(1, vows());
        assertEquals(atp, AdvTechPoints.getAvailable(game.player));
        // A second click while the vow is held gives no extra vow.
        game.run("click Recover Binding Vow");
        assertEquals(1, vows());
        game.mc.m_91152_(null);
        game.player.m_150109_().f_35974_.replaceAll(s -> s.m_41720_() == ModItems.BINDING_VOW.get() ? ItemStack.f_41583_ : s);
        d.m_128473_("binding_vow_purchased");
    }
}
