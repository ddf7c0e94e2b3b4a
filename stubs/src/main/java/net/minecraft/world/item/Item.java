// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.item;

import java.util.List;
import java.util.function.Consumer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

public class Item implements ItemLike {
    public static class Properties {
        int maxStackSize = 64, maxDamage;
        Rarity rarity = Rarity.COMMON;
        boolean isFireResistant;
        public Properties m_41487_(int n) { maxStackSize = n; return this; }
        public Properties stacksTo(int n) { return m_41487_(n); }
        public Properties m_41503_(int n) { maxDamage = n; maxStackSize = 1; return this; }
        public Properties m_41499_(int n) { return m_41503_(n); }
        public Properties m_41497_(Rarity r) { rarity = r; return this; }
        public Properties rarity(Rarity r) { return m_41497_(r); }
        public Properties m_41486_() { isFireResistant = true; return this; }
        public Properties fireResistant() { return m_41486_(); }
    }
    private final int maxStackSize, maxDamage;
    private final Rarity rarity;
    private String descriptionId;

    public Item(Properties p) { maxStackSize = p.maxStackSize; maxDamage = p.maxDamage; rarity = p.rarity; }
    @Override public Item m_5456_() { return this; }
    public int m_41459_() { return maxStackSize; }
    public int getMaxStackSize(ItemStack stack) { return maxStackSize; }
    public int m_41462_() { return maxDamage; }
    public boolean m_41465_() { return maxDamage > 0; }
    /**
     * Always returns the rarity from Properties; in Minecraft, getRarity raises it for an
     * enchanted stack (common or uncommon to rare, rare to epic).
     */
    public Rarity m_41460_(ItemStack stack) { return rarity; }
    protected String m_5524_() {
        if (descriptionId == null) { ResourceLocation id = BuiltInRegistries.ITEM.m_7981_(this); descriptionId = id == null ? "item.unregistered" : "item." + id.m_135827_() + "." + id.m_135815_().replace('/', '.'); }
        return descriptionId;
    }
    public String m_5671_(ItemStack stack) { return m_5524_(); }
    public String getDescriptionId() { return m_5524_(); }
    public Component m_41466_() { return Component.m_237115_(m_5524_()); }
    public Component getDescription() { return m_41466_(); }
    public Component m_7626_(ItemStack stack) { return Component.m_237115_(m_5671_(stack)); }
    public Component getName(ItemStack stack) { return m_7626_(stack); }
    /**
     * Always passes with the held stack; in Minecraft, the default use starts eating when the item
     * is edible, and this stub has no food properties.
     */
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) { return InteractionResultHolder.m_19098_(player.m_21120_(hand)); }
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) { return m_7203_(level, player, hand); }
    public InteractionResult m_6880_(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) { return InteractionResult.PASS; }
    public InteractionResult m_6225_(net.minecraft.world.item.context.UseOnContext context) { return InteractionResult.PASS; }
    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) { return m_6880_(stack, player, target, hand); }
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {}
    public void appendHoverText(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) { m_7373_(stack, level, tooltip, flag); }
    /**
     * Always false in this stub; Minecraft's default isFoil returns whether the stack is
     * enchanted.
     */
    public boolean m_5812_(ItemStack stack) { return false; }
    public boolean m_7579_(ItemStack stack, LivingEntity target, LivingEntity attacker) { return false; }
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {}
    public int m_8105_(ItemStack stack) { return 0; }
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {}
    @Override public String toString() { ResourceLocation id = BuiltInRegistries.ITEM.m_7981_(this); return id == null ? getClass().getSimpleName() : id.m_135815_(); }
}
