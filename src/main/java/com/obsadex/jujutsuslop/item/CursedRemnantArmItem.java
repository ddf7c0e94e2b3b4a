/*
 * Item for an arm torn from an enemy. Its display name and tooltip are built from the source
 * component that CursedRemnants reads off the stack, and its model comes from whatever
 * RemnantArmRenderer.instance() returns. A stack with no source falls back to the bare name and
 * drops the "Taken from" line.
 */
package com.obsadex.jujutsuslop.item;

import com.obsadex.jujutsuslop.client.remnant.RemnantArmRenderer;
import com.obsadex.jujutsuslop.remnant.CursedRemnants;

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

/** The arm Rika tears from an armed enemy; its source is stamped on the stack, and feeding it to your Rika works like a remnant. */
public final class CursedRemnantArmItem extends Item {
    public CursedRemnantArmItem() {
        // The only value handed to the properties is Rarity.RARE, through m_41497_.
        super(new Item.Properties().m_41497_(Rarity.RARE));
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        // The source is looked up on every call, so the name follows whatever the stack carries
        // now.
        Component source = CursedRemnants.source(stack);
        // A null source gives the plain "Cursed Remnant" name. Otherwise the source is run through
        // m_6881_, styled with ChatFormatting.RED and appended after "Cursed Remnant: ".
        return source == null ? Component.m_237113_("Cursed Remnant")
            : Component.m_237113_("Cursed Remnant: ").m_7220_(source.m_6881_().m_130940_(ChatFormatting.RED));
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237113_("Use on your Rika to unlock this enemy's permanent copies.").m_130940_(ChatFormatting.LIGHT_PURPLE));
        Component source = CursedRemnants.source(stack);
        // The purple first line and the grey last line are always added, so a tooltip has two
        // lines, or three when the stack is stamped.
        if (source != null) {
            tooltip.add(Component.m_237113_("Taken from ").m_130940_(ChatFormatting.GRAY).m_7220_(source.m_6881_().m_130940_(ChatFormatting.RED)));
        }
        tooltip.add(Component.m_237113_("An arm torn away by Rika, still warm with cursed energy.").m_130940_(ChatFormatting.GRAY));
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            // Each call supplies a new anonymous extension, but the renderer it returns comes from
            // RemnantArmRenderer.instance().
            @Override public BlockEntityWithoutLevelRenderer getCustomRenderer() { return RemnantArmRenderer.instance(); }
        });
    }
}
