// Stand-in for the host (the base mod): only what the mod calls.
package net.mcreator.jujutsucraft.item;

import io.netty.buffer.Unpooled;
import net.mcreator.jujutsucraft.world.inventory.SelectTechniqueMenu;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkHooks;

/** Used in the air, opens the technique menu (the server's menu, and the client's screen for it). */
public class CursedTechniqueChangerItem extends Item {
    public CursedTechniqueChangerItem() { super(new Item.Properties()); }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level world, Player entity, InteractionHand hand) {
        if (entity instanceof ServerPlayer player) {
            BlockPos pos = player.m_20183_();
            NetworkHooks.openScreen(player, new SimpleMenuProvider((id, inventory, p) ->
                    new SelectTechniqueMenu(id, inventory, new FriendlyByteBuf(Unpooled.buffer()).m_130064_(pos)), Component.m_237113_("SelectTechnique")), pos);
        }
        return InteractionResultHolder.m_19090_(entity.m_21120_(hand));
    }
}
