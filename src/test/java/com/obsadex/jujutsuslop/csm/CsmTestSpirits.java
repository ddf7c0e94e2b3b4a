package com.obsadex.jujutsuslop.csm;

import com.obsadex.jujutsuslop.network.CsmSync;
import launcher.Launcher;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import java.util.List;

/** Test set-up for J18: a CT 51 player who kills, captures, marks and deploys spirits. */
public final class CsmTestSpirits {
    private CsmTestSpirits() {}

    /** A cursed spirit's tag for /summon. */
    public static final String SPIRIT = ",ForgeData:{CursedSpirit:1b}";

    /**
     * A CT 51 Dev summons a loose spirit this far east, by /summon with its tag, at 1 health: one punch kills it. A spirit
     * punched next is summoned nearer than the last, which lies dead for 20 ticks.
     */
    public static LivingEntity spawnLoose(Launcher game, String type, int east, String tag) {
        game.run("/jjcvar PlayerCurseTechnique 51");
        // Health 1 so one punch kills. The tag goes inside the braces, so it must be empty or
        // start with a comma.
        game.run("/summon " + type + " ~" + east + " ~ ~ {Health:1f" + tag + "}");
        LivingEntity found = null;
        // Matches a live entity of the type exactly east blocks east of Dev; the last match wins,
        // and null is returned if none matches.
        for (var e : game.player.m_9236_().getAllEntities())
            if (e instanceof LivingEntity l && l.m_6084_() && type.equals(String.valueOf(ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_()))) && e.m_20182_().equals(game.player.m_20182_().m_82520_(east, 0, 0))) found = l;
        return found;
    }

    /** Dev punches a loose spirit dead (its orb lands in the inventory) and swallows the orb's record, as the orb mixin does. */
    public static String capture(Launcher game, String type) {
        LivingEntity spirit = spawnLoose(game, type, 0, SPIRIT);
        game.run("attack " + type);
        // Waits past the 20 dead ticks, as spawnLoose requires.
        game.run("tick 25");
        String id = spirit.m_20149_();
        for (int i = 0; i < game.player.m_150109_().m_6643_(); i++) {
            ItemStack s = game.player.m_150109_().m_8020_(i);
            for (var record : CsmCapturePassive.records(s))
                if (id.equals(((net.minecraft.nbt.CompoundTag) record).m_128461_("spirit_id"))) {
                    CsmSpiritStorage.add(game.player, ((net.minecraft.nbt.CompoundTag) record).m_6426_());
                    s.m_41774_(1);
                }
        }
        // Refresh then send, so the client's roster includes the new spirit after the tick.
        CsmNativeTechnique.refresh(game.player);
        CsmSync.sendRoster(game.player);
        game.run("tick 1");
        return id;
    }

    /** A captured unique spirit with two observed abilities, deployed by the summon skill. */
    public static String deployUnique(Launcher game, List<Integer> skills) {
        String id = capture(game, "jujutsucraft:zenin_naoya_cursed_spirit");
        CsmSpiritStorage.setUnique(game.player, id, true);
        // Names First and Second are paired with skills, so skills should hold two values.
        CsmSpiritStorage.mutate(game.player, id, t -> CsmSpiritStorage.putAbilities(t, List.of("First", "Second"), skills));
        game.player.getPersistentData().m_128359_("jslop_csm_selected_spirit", id);
        CsmNativeTechnique.executeSummon(game.player);
        CsmSync.sendRoster(game.player);
        game.run("tick 1");
        return id;
    }

    /** Moves the mouse over row {@code row} of a hold menu (they share one layout) as the next frame draws it. */
    public static void hoverRow(Launcher game, int row, int rows) {
        Screen s = game.mc.screen;
        // Panel height is 20+8+16+20*rows+8, centered vertically; e.g. 3 rows give 112, and on a
        // 240-high screen panelY = 64.
        int panelY = (s.f_96544_ - (20 + 8 + 16 + rows * 20 + 8)) / 2;
        // Row centers sit 44 below the panel top, 20 apart, plus 10 to reach mid-row.
        s.m_88315_(new GuiGraphics(game.mc), s.f_96543_ / 2 - 270 - 8 + 20, panelY + 44 + row * 20 + 10, 0f);
    }
}
