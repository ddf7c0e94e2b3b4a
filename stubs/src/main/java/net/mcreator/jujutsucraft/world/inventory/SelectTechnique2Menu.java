// Stand-in for the host (the base mod): only what the mod calls.
package net.mcreator.jujutsucraft.world.inventory;

import net.mcreator.jujutsucraft.init.JujutsucraftModMenus;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public class SelectTechnique2Menu extends AbstractContainerMenu {

    public SelectTechnique2Menu(int id, Inventory inv, FriendlyByteBuf extraData) {
        super(JujutsucraftModMenus.SELECT_TECHNIQUE_2.get(), id);
    }

    @Override
    public boolean m_6875_(Player player) { return true; }

    @Override
    public ItemStack m_7648_(Player player, int index) { return ItemStack.f_41583_; }
}
