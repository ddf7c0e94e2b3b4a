package com.obsadex.jujutsuslop;

import launcher.Launcher;
import net.minecraft.advancements.Advancement;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

public class AdvancedJujutsuScreenTest {
    static final Launcher game = Launcher.boot();

    public static void clickCanvas(double cx, double cy, int cw, int ch) {
        int w = game.mc.m_91268_().m_85445_(), h = game.mc.m_91268_().m_85446_();
        double s = Math.max(0.1, Math.min(1.5, Math.min((w - 12.0) / cw, (h - 12.0) / ch)));
        double x = (w - cw * s) / 2 + cx * s, y = (h - ch * s) / 2 + cy * s;
        game.mc.screen.m_6375_(x, y, 0);
        game.mc.screen.m_6348_(x, y, 0);
        game.tick(1);
    }

    public static void openTab(int tab) throws InterruptedException {
        openMenu();
        clickCanvas(71, 93 + tab * 30, 720, 400);
        Thread.sleep(1000);
    }

    public static void openMenu() {
        if (game.mc.screen != null) game.mc.m_91152_(null);
        game.run("/jjcvar PlayerCurseTechnique 2");
        game.run("press key.jujutsuslop.open_menu");
        game.run("release key.jujutsuslop.open_menu");
        assertTrue(game.run("screen").contains("screen AdvancedJujutsuScreen"));
    }

    public static void setAdvancement(String id, boolean done) {
        var manager = game.server.m_129889_();
        if (manager.m_136041_(new ResourceLocation(id)) == null) manager.register(new Advancement(new ResourceLocation(id), List.of("granted")));
        Advancement adv = manager.m_136041_(new ResourceLocation(id));
        for (String c : adv.criteria()) if (done) game.player.m_8960_().m_135988_(adv, c); else game.player.m_8960_().m_135998_(adv, c);
    }

    // J6: the Domain tab's Spend Point button turns one refinement point into one refinement level.
    @Test
    void spendRefinementPointFromDomainTab() {
        game.run("/gamerule jslopDomainRefinement true");
        game.run("/jslop refinement remove Dev 2147483647");
        game.run("/jslop refinement set Dev 49");
        game.run("/jslop refinement add Dev 2");
        openMenu();
        game.run("click Spend Point");
        assertEquals(1, RefinementPoints.getAvailable(game.player));
        assertEquals(50, RefinementPoints.getRefinement(game.player));
        assertEquals(50, RefinementPoints.getRefinement(game.mc.player));
        game.run("click Spend Point");
        assertEquals(1, RefinementPoints.getAvailable(game.player));
        assertEquals(50, RefinementPoints.getRefinement(game.player));
        game.mc.m_91152_(null);
    }

    // J6: Hollow Wicker Basket is unlocked from the Domain tab for 5 ATP once grade and mastery are met.
    @Test
    void unlockHollowWickerBasketFromDomainTab() throws Exception {
        game.run("/gamerule jslopHollowWickerBasket true");
        CompoundTag data = game.player.getPersistentData();
        data.m_128473_("unlocked_hwb");
        data.m_128379_("witnessed_hwb", true);
        game.run("/jslop advtech add Dev 6");
        openMenu();
        game.mc.screen.m_7933_(264, 0, 0);
        Thread.sleep(400);
        assertTrue(game.run("screen").contains("button: [Unlock"));
        int before = AdvTechPoints.getAvailable(game.player);
        setAdvancement("jujutsucraft:mastery_simple_domain", true);
        setAdvancement("jujutsucraft:sorcerer_grade_1", false);
        game.run("click Unlock");
        assertFalse(data.m_128471_("unlocked_hwb"));
        assertEquals(before, AdvTechPoints.getAvailable(game.player));
        setAdvancement("jujutsucraft:sorcerer_grade_1", true);
        game.run("click Unlock");
        assertTrue(data.m_128471_("unlocked_hwb"));
        assertTrue(game.mc.player.getPersistentData().m_128471_("unlocked_hwb"));
        assertEquals(before - 5, AdvTechPoints.getAvailable(game.player));
        game.mc.m_91152_(null);
    }

    // J6: the V key holds Hollow Wicker Basket, and toggles it with Perfect Body.
    @Test
    void hollowWickerBasketKeyHoldsAndToggles() {
        game.mc.m_91152_(null);
        game.run("/gamerule jslopHollowWickerBasket true");
        CompoundTag data = game.player.getPersistentData();
        data.m_128473_("jslop_hwb_cooldown_until");
        data.m_128379_("perfect_body", true);
        game.run("/jslop unlockHWB");
        game.run("press key.jujutsuslop.hollow_wicker_basket");
        game.run("release key.jujutsuslop.hollow_wicker_basket");
        assertTrue(data.m_128471_("hwb_active"));
        game.run("press key.jujutsuslop.hollow_wicker_basket");
        game.run("release key.jujutsuslop.hollow_wicker_basket");
        assertFalse(data.m_128471_("hwb_active"));
        data.m_128473_("perfect_body");
        game.run("/jslop unlockHWB");
        game.run("press key.jujutsuslop.hollow_wicker_basket");
        assertTrue(data.m_128471_("hwb_active"));
        game.run("release key.jujutsuslop.hollow_wicker_basket");
        assertFalse(data.m_128471_("hwb_active"));
    }
}
