package com.obsadex.jujutsuslop.rika;

import com.obsadex.jujutsuslop.CopyProvenance;
import com.obsadex.jujutsuslop.remnant.CursedRemnants;
import com.obsadex.jujutsuslop.remnant.CursedRemnantsTest;
import launcher.Launcher;
import net.mcreator.jujutsucraft.entity.Rika2Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** J17: Rika's inventory and the cursed remnants fed to her, through right-clicks on her. */
class RikaFeedingTest {
    static final Launcher game = Launcher.boot();

    /** Dev's own Rika, summoned by /summon with her owner's tag two blocks east of Dev. */
    static Rika2Entity ownRika() {
        // Summons her with Dev's UUID as OWNER_UUID, then keeps the last live match. Gives null if
        // none is found.
        game.run("/summon jujutsucraft:rika_2 ~2 ~ ~ {ForgeData:{OWNER_UUID:\"" + game.player.m_20149_() + "\"}}");
        Rika2Entity rika = null;
        for (var e : game.player.m_9236_().getAllEntities()) if (e instanceof Rika2Entity r && !r.m_213877_() && game.player.m_20149_().equals(r.getPersistentData().m_128461_("OWNER_UUID"))) rika = r;
        return rika;
    }

    /** Where the open screen draws the text starting with this item's count and name, as "X Y". */
    static String at(String screen, String item) {
        // If the item's text is not on the screen, replaceAll matches nothing and the whole screen
        // comes back unchanged.
        return screen.replaceAll("(?s).*text: " + item + " @ (\\d+),(\\d+).*", "$1 $2");
    }

    // J17: two stacks clicked into Rika's slots (one placed by hand, one shift-clicked) are still there when she is opened again.
    @Test
    void stacksClickedIntoRikaStayAfterReopening() {
        // Keeps the value after "= " so the finally block can restore the technique.
        String ct = game.run("/jjcvar PlayerCurseTechnique").replaceAll("(?s).*= (\\S+).*", "$1");
        var inv = game.player.m_150109_();
        List<ItemStack> items = new java.util.ArrayList<>();
        // Each slot is copied, so moving stacks during the test cannot alter what is put back.
        for (int i = 0; i < inv.m_6643_(); i++) items.add(inv.m_8020_(i).m_41777_());
        int selected = inv.f_35977_;
        // This may be null. The finally block then removes the key rather than writing it back.
        var saved = game.player.getPersistentData().m_128423_(RikaInventory.NBT_KEY);
        Rika2Entity rika = null;
        try {
            game.run("/jjcvar PlayerCurseTechnique 5");
            rika = ownRika();
            inv.m_6211_(); // only what the test gives, whatever earlier tests left
            game.run("/give Dev jujutsuslop:cursed_remnants 5");
            game.run("/give Dev jujutsuslop:binding_vow");
            // After clearing, the remnants and the vow fill slots 0 and 1, so empty ends at 2.
            // Scrolling by the difference selects that slot.
            int empty = 0;
            while (!inv.m_8020_(empty).m_41619_()) empty++;
            game.run("scroll " + (inv.f_35977_ - empty)); // an empty hand opens her inventory instead of feeding her
            game.run("use on jujutsucraft:rika_2");
            assertInstanceOf(RikaInventoryMenu.class, game.player.f_36096_);
            String opened = game.run("screen");
            assertTrue(opened.startsWith("screen RikaInventoryScreen"));
            // The first click picks up the remnant stack and the next one drops it into her first
            // slot.
            game.run("click " + at(opened, "5 Cursed Remnant"));
            game.run("click 168 76"); // her first slot
            game.run("press left.shift");
            game.run("click " + at(opened, "Binding Vow"));
            game.run("release left.shift");
            game.run("press escape");
            game.run("release escape");
            // Escape is what writes her slots to the player's RikaInventory NBT. On failure the
            // opened screen is printed.
            assertEquals(5, RikaInventory.load(game.player).m_8020_(0).m_41613_(), opened);
            game.run("use on jujutsucraft:rika_2");
            String reopened = game.run("screen");
            assertEquals("168 76", at(reopened, "5 Cursed Remnant"));
            assertEquals("186 76", at(reopened, "Binding Vow"));
            // Two of her 27 slots are occupied.
            assertTrue(reopened.contains("text: 2 / 27"));
        } finally {
            // Escape is pressed only if a screen is still open. The release always follows, so the
            // key is never left held.
            if (game.mc.f_91080_ != null) game.run("press escape");
            game.run("release escape");
            // Scrolls back by the difference to the slot that was selected before the test.
            game.run("scroll " + (inv.f_35977_ - selected));
            for (int i = 0; i < items.size(); i++) inv.m_6836_(i, items.get(i));
            // Puts back exactly what was saved, including having no inventory key at all.
            if (saved == null) game.player.getPersistentData().m_128473_(RikaInventory.NBT_KEY);
            else game.player.getPersistentData().m_128365_(RikaInventory.NBT_KEY, saved);
            game.run("/jjcvar PlayerCurseTechnique " + ct);
            if (rika != null) rika.m_146870_();
        }
    }

    /** The hotbar slot holding the remnant that this item entity carried, by its source. */
    static int slotOf(ItemEntity drop) {
        // Searches the hotbar only (slots 0 to 8). Gives -1 if no stack there carries the drop's
        // SOURCE.
        var source = drop.m_32055_().m_41783_().m_128342_(CopyProvenance.SOURCE);
        for (int i = 0; i < 9; i++) {
            var tag = game.player.m_150109_().m_8020_(i).m_41783_();
            if (tag != null && tag.m_128403_(CopyProvenance.SOURCE) && tag.m_128342_(CopyProvenance.SOURCE).equals(source)) return i;
        }
        return -1;
    }

    // J17/J27: two kills' remnants are picked up, unclaimed; one fed from the hand unlocks its source, the next is refused while she feeds and kept.
    @Test
    void killedEnemysRemnantIsPickedUpAndFedToRika() {
        String ct = game.run("/jjcvar PlayerCurseTechnique").replaceAll("(?s).*= (\\S+).*", "$1");
        game.run("/jjcvar PlayerCurseTechnique 5");
        game.run("/gamerule doMobLoot true");
        game.run("/advancement grant Dev only jujutsucraft:skill_curseis_lifted");
        var inv = game.player.m_150109_();
        // Starts empty, so the cleanup loop does nothing if a kill throws before any drops exist.
        List<ItemEntity> drops = List.of();
        try {
            CursedRemnantsTest.punchMegumi(1);
            drops = CursedRemnantsTest.punchMegumi(0); // nearer than the first, which lies dead for 20 ticks
            assertEquals(2, drops.size());
            // Twenty ticks let both remnants be picked up.
            game.run("tick 20");
            int first = slotOf(drops.get(0)), second = slotOf(drops.get(1));
            assertTrue(drops.get(0).m_213877_() && first >= 0 && second >= 0, "picked up into the hotbar: " + first + ", " + second);
            // A picked-up remnant is unclaimed, and its source stays locked until she is fed it.
            assertNull(CursedRemnants.claimant(inv.m_8020_(first)));
            assertFalse(CopyProvenance.allowed(game.player, drops.get(0).m_32055_()));
            Rika2Entity rika = ownRika();
            game.run("scroll " + (inv.f_35977_ - first));
            assertTrue(game.run("use on jujutsucraft:rika_2").contains("Rika consumed"));
            assertTrue(CopyProvenance.allowed(game.player, drops.get(0).m_32055_()));
            assertTrue(inv.m_8020_(first).m_41619_());
            // The second remnant is refused while she feeds and stays in the hand with a count of
            // 1.
            game.run("scroll " + (inv.f_35977_ - second));
            game.run("use on jujutsucraft:rika_2");
            assertEquals(1, inv.m_8020_(second).m_41613_());
            rika.m_146870_();
        } finally {
            game.run("/advancement revoke Dev only jujutsucraft:skill_curseis_lifted");
            game.run("/jjcvar PlayerCurseTechnique " + ct);
            for (ItemEntity drop : drops) {
                // Removes the FED entry for each source so the unlock does not carry into other
                // tests.
                game.player.getPersistentData().m_128469_(CopyProvenance.FED).m_128473_(drop.m_32055_().m_41783_().m_128342_(CopyProvenance.SOURCE).toString());
                int slot = slotOf(drop);
                if (slot >= 0) inv.m_6836_(slot, ItemStack.f_41583_);
                drop.m_146870_();
            }
        }
    }
}
