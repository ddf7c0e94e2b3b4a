package com.obsadex.jujutsuslop.technique;

import java.util.HashMap;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.network.SelectTechnique2ButtonMessage;
import net.mcreator.jujutsucraft.network.SelectTechniqueButtonMessage;
import net.mcreator.jujutsucraft.procedures.ReturnConfigForceRandomCursedTechniqueProcedure;
import net.mcreator.jujutsucraft.world.inventory.SelectTechnique2Menu;
import net.mcreator.jujutsucraft.world.inventory.SelectTechniqueMenu;
import net.minecraft.server.level.ServerPlayer;

public final class TechniqueSelection {
    /** Applies the chosen entry through JujutsuCraft's own button handlers. */
    public static boolean choose(ServerPlayer p, int menuId, int index) {
        var entry = TechniqueCatalogue.get(index);
        // The menu id must match the open container, so a message from a menu that has since been
        // closed is rejected. Dead players and spectators are rejected as well.
        if (entry == null || !p.m_6084_() || p.m_5833_()
                || p.f_36096_.f_38840_ != menuId) return false;
        // Only accept while one of the game's technique menus is open.
        if (!(p.f_36096_ instanceof SelectTechniqueMenu
                || p.f_36096_ instanceof SelectTechnique2Menu))
            return false;
        // This only checks that the item is present; nothing here consumes it.
        if (p.m_150109_().m_18947_(JujutsucraftModItems.CURSED_TECHNIQUE_CHANGER.get()) <= 0)
            return false; // a cursed technique changer must be in the inventory
        // Outside creative, the forced-random config only allows the random entry.
        if (!p.m_7500_() && ReturnConfigForceRandomCursedTechniqueProcedure.execute()
                && entry.technique() != 0) return false;
        // The handlers take the player's block position as x, y and z. The map is passed in empty.
        var at = p.m_20183_();
        var data = new HashMap<String,Object>();
        // Page 0 uses the first menu's button handler and any other page uses the second, so a new
        // page number would silently go to the second handler.
        if (entry.page() == 0) SelectTechniqueButtonMessage.handleButtonAction(p, entry.button(), at.m_123341_(), at.m_123342_(), at.m_123343_(), data);
        else SelectTechnique2ButtonMessage.handleButtonAction(p, entry.button(), at.m_123341_(), at.m_123342_(), at.m_123343_(), data);
        return true;
    }
    private TechniqueSelection() {}
}
