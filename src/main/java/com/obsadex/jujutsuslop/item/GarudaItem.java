/*
 * Weapon item for Garuda. It adds one fixed grey tooltip line and, on the client, gives Forge an
 * extension whose custom renderer is whatever GarudaRenderer.instance() returns.
 */
package com.obsadex.jujutsuslop.item;

import com.obsadex.jujutsuslop.client.yuki.GarudaRenderer;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

import org.jetbrains.annotations.Nullable;

/** Yuki's Garuda, carried as a single weapon item and drawn by its own renderer. */
public final class GarudaItem extends Item {
    public GarudaItem() {
        // The properties receive 1 through m_41487_ and Rarity.EPIC through m_41497_.
        super(new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC));
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // The stack, level and flag are ignored, so every Garuda stack shows this same single
        // line.
        tooltip.add(Component.m_237113_("Yuki Tsukumo's shikigami, coiled as a weapon.").m_130940_(ChatFormatting.GRAY));
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            // The renderer is looked up each time getCustomRenderer is called, not stored in the
            // extension.
            @Override public BlockEntityWithoutLevelRenderer getCustomRenderer() { return GarudaRenderer.instance(); }
        });
    }
}
