/*
 * Using the item starts DagonWaterSphereHandler's effect on the client side only, and both sides
 * put the item on a 220-tick cooldown.
 */
package com.obsadex.jujutsuslop.item;

import com.obsadex.jujutsuslop.client.DagonWaterSphereHandler;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

public class DagonStickItem extends Item {
    /**
     * 220 ticks is 11 seconds at 20 ticks per second.
     */
    private static final int COOLDOWN_TICKS = 220;

    public DagonStickItem() {
        super(new Properties().m_41487_(1));
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // While on cooldown, the use returns pass without restarting the effect or the cooldown.
        if (player.m_36335_().m_41519_(this)) {
            return InteractionResultHolder.m_19100_(player.m_21120_(hand));
        }
        if (level.m_5776_()) {
            triggerEffect();
        }
        player.m_36335_().m_41524_(this, COOLDOWN_TICKS);
        // The success flag is true only on the client side.
        return InteractionResultHolder.m_19092_(player.m_21120_(hand), level.m_5776_());
    }

    @OnlyIn(Dist.CLIENT)
    private static void triggerEffect() {
        DagonWaterSphereHandler.start();
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("tooltip.jujutsuslop.dagon_stick"));
    }
}
