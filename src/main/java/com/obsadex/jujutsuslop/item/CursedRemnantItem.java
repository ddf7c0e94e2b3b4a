/*
 * Item form of a Remnant: each instance wraps one Remnant, whose title and glow colour make up the
 * display name. CursedRemnants.source reads an optional origin from the stack, which is shown in
 * the tooltip. Rendering goes to RemnantRenderer.instance() through the client item extensions.
 */
package com.obsadex.jujutsuslop.item;

import com.obsadex.jujutsuslop.client.remnant.RemnantRenderer;
import com.obsadex.jujutsuslop.remnant.CursedRemnants;
import com.obsadex.jujutsuslop.remnant.Remnant;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

import org.jetbrains.annotations.Nullable;

public final class CursedRemnantItem extends Item {
    /**
     * Set once at construction and shared by every stack of this item, so one item instance exists
     * per Remnant.
     */
    public final Remnant remnant;

    public CursedRemnantItem(Remnant remnant) {
        super(new Item.Properties().m_41497_(Rarity.RARE));
        this.remnant = remnant;
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        // The name is "Cursed Remnant: " followed by the title, coloured with remnant.glow taken
        // as an RGB value.
        return Component.m_237113_("Cursed Remnant: ")
            .m_7220_(Component.m_237113_(remnant.title).m_130938_(s -> s.m_131148_(TextColor.m_131266_(remnant.glow))));
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237113_("Use on your Rika to unlock this enemy's permanent copies.").m_130940_(ChatFormatting.LIGHT_PURPLE));
        // When the source is null, the "Taken from" line is skipped and the other two lines still
        // appear.
        Component source = CursedRemnants.source(stack);
        if (source != null) {
            tooltip.add(Component.m_237113_("Taken from ").m_130940_(ChatFormatting.GRAY).m_7220_(source.m_6881_().m_130940_(ChatFormatting.RED)));
        }
        tooltip.add(Component.m_237113_("What a curse leaves when Rika is done with it.").m_130940_(ChatFormatting.GRAY));
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            // Every stack of this item is drawn by the one renderer returned by
            // RemnantRenderer.instance().
            @Override public BlockEntityWithoutLevelRenderer getCustomRenderer() { return RemnantRenderer.instance(); }
        });
    }
}
