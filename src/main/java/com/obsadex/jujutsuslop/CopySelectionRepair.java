/*
 * After the copied technique at a given index is removed from the list, shifts every reference to
 * later entries down by one and clears references to the removed one. It repairs the saved keybind
 * list, every slot on every wheel page and the player's current selection. It then sends the
 * wheel, keybinds and variables to the client and rescans abilities.
 */
package com.obsadex.jujutsuslop;

import com.obsadex.jujutsuslop.network.ModNetwork;
import com.obsadex.jujutsuslop.network.PacketSyncKeybinds;
import com.obsadex.jujutsuslop.progression.PlayerProgression;

import java.util.Arrays;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.PacketDistributor;

/** Re-indexes Copy bindings and selection after a copied technique is removed. */
public final class CopySelectionRepair {

    /**
     * Only bindings with ct 5 and a select of 100 or more point at copied entries. Example:
     * removing index 1 sets select 101 to Unbound, turns 103 into 102 and leaves 100 unchanged.
     */
    public static void repair(CompoundTag binding, int removed) {
        if (binding.m_128451_("ct") != 5 || binding.m_128451_("select") < 100) return;
        int index = binding.m_128451_("select") - 100;
        if (index == removed) {
            binding.m_128405_("ct", -1);
            binding.m_128405_("select", -1);
            binding.m_128359_("name", "Unbound");
            binding.m_128359_("ref", "");
        } else if (index > removed) {
            binding.m_128405_("select", binding.m_128451_("select") - 1);
        }
    }

    public static void removed(ServerPlayer player, int index) {
        // Type 10 reads the list as compounds, and edits to the stored list's entries go straight
        // into persistent data.
        ListTag bindings = player.getPersistentData().m_128437_("jujutsuslop_keybinds", 10);
        // The packet always carries twenty slots. Bindings past the twentieth are still repaired
        // but not sent, and cleared bindings with select -1 stay UNBOUND.
        KeybindConfig.Ability[] abilities = new KeybindConfig.Ability[20];
        Arrays.fill(abilities, KeybindConfig.Ability.UNBOUND);
        for (int i = 0; i < bindings.size(); i++) {
            CompoundTag binding = bindings.m_128728_(i);
            repair(binding, index);
            if (i < abilities.length && binding.m_128451_("select") >= 0)
                abilities[i] = new KeybindConfig.Ability(binding.m_128451_("ct"),
                        binding.m_128451_("select"), binding.m_128461_("name"), binding.m_128461_("ref"));
        }
        CompoundTag wheel = WheelPersistence.load(player);
        ListTag pages = wheel.m_128437_("pages", 10);
        for (int page = 0; page < pages.size(); page++) {
            ListTag slots = pages.m_128728_(page).m_128437_("slots", 10);
            for (int slot = 0; slot < slots.size(); slot++) repair(slots.m_128728_(slot), index);
        }
        WheelPersistence.save(player, wheel);
        WheelPersistence.sync(player);
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new PacketSyncKeybinds(abilities));
        JujutsucraftModVariables.PlayerVariables vars =
                PlayerProgression.vars(player);
        // The live selection uses the same offset of 100 as CopyCasting. When the removed entry
        // was the one selected, its id, name and both costs reset to zero or empty.
        if (vars != null && TechniqueSwitches.active(player) == 5
                && vars.PlayerSelectCurseTechnique >= 100.0) {
            int selected = (int) vars.PlayerSelectCurseTechnique - 100;
            if (selected == index) {
                vars.PlayerSelectCurseTechnique = 0.0;
                vars.PlayerSelectCurseTechniqueName = "";
                vars.PlayerSelectCurseTechniqueCostOrgin = 0.0;
                vars.PlayerSelectCurseTechniqueCost = 0.0;
            } else if (selected > index) {
                vars.PlayerSelectCurseTechnique -= 1.0;
            }
            vars.syncPlayerVariables(player);
        }
        AbilityScanHandler.scanAndSync(player);
    }

    private CopySelectionRepair() {}
}
