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

    public static LivingEntity spawnLoose(Launcher game, String type) {
        game.run("/jjcvar PlayerCurseTechnique 51");
        LivingEntity spirit = (LivingEntity) ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation(type)).m_20615_(game.player.m_9236_());
        spirit.m_6027_(3.5, 64, 0.5);
        spirit.getPersistentData().m_128379_("CursedSpirit", true);
        game.player.m_9236_().m_7967_(spirit);
        return spirit;
    }

    /** Dev kills a loose spirit (its orb lands in the inventory) and swallows the orb's record, as the orb mixin does. */
    public static String capture(Launcher game, String type) {
        LivingEntity spirit = spawnLoose(game, type);
        spirit.m_6469_(game.player.m_269291_().m_269075_(game.player), 1000f);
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
        CsmNativeTechnique.refresh(game.player);
        CsmSync.sendRoster(game.player);
        game.run("tick 1");
        return id;
    }

    /** A captured unique spirit with two observed abilities, deployed by the summon skill. */
    public static String deployUnique(Launcher game, List<Integer> skills) {
        String id = capture(game, "jujutsucraft:zenin_naoya_cursed_spirit");
        CsmSpiritStorage.setUnique(game.player, id, true);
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
        int panelY = (s.f_96544_ - (20 + 8 + 16 + rows * 20 + 8)) / 2;
        s.m_88315_(new GuiGraphics(game.mc), s.f_96543_ / 2 - 270 - 8 + 20, panelY + 44 + row * 20 + 10, 0f);
    }
}
