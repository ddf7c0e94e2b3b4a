// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.AttackEntityEvent;

public abstract class Player extends LivingEntity {
    public static final String PERSISTED_NBT_TAG = "PlayerPersisted";
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final FoodData foodData = new FoodData();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    private final GameProfile gameProfile;
    /** The player's own inventory screen, open whenever no other menu is. */
    public final AbstractContainerMenu f_36095_ = new AbstractContainerMenu(null, 0) {
        @Override public boolean m_6875_(Player player) { return true; }
        @Override public ItemStack m_7648_(Player player, int index) { return ItemStack.f_41583_; }
    };
    public AbstractContainerMenu f_36096_ = f_36095_, containerMenu = f_36095_;
    public int f_36078_, f_36079_, experienceLevel, totalExperience;
    public float f_36080_, experienceProgress;
    public final List<Component> messages = new ArrayList<>();
    public final List<Component> actionBarMessages = new ArrayList<>();

    public Player(Level level, BlockPos pos, float yRot, GameProfile profile) {
        super(EntityType.f_20532_, level);
        this.gameProfile = profile;
        m_20084_(profile.getId());
        m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, yRot, 0.0F);
    }
    public static AttributeSupplier.Builder m_36340_() { return LivingEntity.m_21183_().m_22268_(Attributes.f_22281_, 1.0).m_22268_(Attributes.f_22279_, 0.1).m_22266_(Attributes.f_22283_).m_22266_(Attributes.f_22286_); }

    public Inventory m_150109_() { return inventory; }
    public Inventory getInventory() { return inventory; }
    public Abilities m_150110_() { return abilities; }
    public Abilities getAbilities() { return abilities; }
    public FoodData m_36324_() { return foodData; }
    public FoodData getFoodData() { return foodData; }
    public ItemCooldowns m_36335_() { return cooldowns; }
    public ItemCooldowns getCooldowns() { return cooldowns; }
    public GameProfile m_36316_() { return gameProfile; }
    public GameProfile getGameProfile() { return gameProfile; }
    /**
     * Creative comes from the instabuild flags and spectator is always false; Minecraft's players
     * derive both from their game mode.
     */
    public boolean m_7500_() { return abilities.f_35937_ || abilities.instabuild; }
    public boolean isCreative() { return m_7500_(); }
    @Override public boolean m_5833_() { return false; }
    public boolean m_7578_() { return false; }
    public boolean isLocalPlayer() { return m_7578_(); }
    public boolean m_36326_() { return abilities.f_35938_; }
    public boolean m_36170_(PlayerModelPart part) { return true; }
    /**
     * Always true; Minecraft's checks whether both players' teams allow friendly fire.
     */
    public boolean m_7099_(Player other) { return true; }
    public void m_6885_() {}
    public void onUpdateAbilities() { m_6885_(); }
    public void m_6915_() { f_36096_ = containerMenu = f_36095_; }
    public void closeContainer() { m_6915_(); }
    @Override public Component m_7755_() { return Component.m_237113_(gameProfile.getName()); }
    @Override public String m_6302_() { return gameProfile.getName(); }
    public void m_5661_(Component message, boolean actionBar) { (actionBar ? actionBarMessages : messages).add(message); }
    public void displayClientMessage(Component message, boolean actionBar) { m_5661_(message, actionBar); }
    @Override public void m_213846_(Component message) { messages.add(message); }
    /** attack: Forge's attack event (cancellable), then the target hurt by this player for the attack damage. */
    public void m_5706_(Entity target) {
        // Minecraft's attack also scales by cooldown strength and adds enchantment, critical,
        // sweep and knockback effects; none of that happens here.
        if (MinecraftForge.EVENT_BUS.post(new AttackEntityEvent(this, target)) || !target.m_6097_()) return;
        target.m_6469_(m_269291_().m_269075_(this), (float) m_21133_(Attributes.f_22281_));
    }
    public void attack(Entity target) { m_5706_(target); }
    public boolean m_36356_(ItemStack stack) { return inventory.m_36054_(stack); }
    public boolean addItem(ItemStack stack) { return m_36356_(stack); }
    /**
     * The thrown flag is ignored and the item gets no motion; Minecraft's drop throws it forward
     * from the player.
     */
    public ItemEntity m_36176_(ItemStack stack, boolean thrown) {
        if (stack.m_41619_()) return null;
        ItemEntity e = new ItemEntity(f_19853_, m_20185_(), m_20188_() - 0.3, m_20189_(), stack);
        e.m_32010_(40);
        if (f_19853_ != null && !f_19853_.m_5776_()) f_19853_.m_7967_(e);
        return e;
    }
    public ItemEntity drop(ItemStack stack, boolean thrown) { return m_36176_(stack, thrown); }
    /**
     * Points only add up here and never raise the level; Minecraft's turns progress into levels.
     */
    public void m_6756_(int xp) { f_36079_ += xp; totalExperience = f_36079_; }
    public void giveExperiencePoints(int xp) { m_6756_(xp); }
    public void m_6749_(int levels) { f_36078_ = Math.max(0, f_36078_ + levels); experienceLevel = f_36078_; }
    public void giveExperienceLevels(int levels) { m_6749_(levels); }
    public void m_36399_(float v) { foodData.m_38703_(v); }
    public void m_267651_(boolean flying) {}
    @Override public void m_8119_() { super.m_8119_(); cooldowns.m_41518_(); }
    /** aiStep: a living player touches the item entities within its box grown by 1, 0.5, 1. */
    @Override public void m_8107_() {
        super.m_8107_();
        // Only item entities are touched; Minecraft's players touch any entity in that box, such
        // as experience orbs and arrows.
        if (m_21223_() > 0 && !m_5833_()) for (Entity e : f_19853_.m_6249_(this, m_20191_().m_82377_(1.0, 0.5, 1.0), null)) if (e instanceof ItemEntity item) item.m_6123_(this);
    }
    @Override public ItemStack m_6844_(EquipmentSlot slot) {
        return switch (slot) { case MAINHAND -> inventory.m_36056_(); case OFFHAND -> inventory.f_35976_.get(0); default -> inventory.f_35975_.get(slot.m_20749_()); };
    }
    @Override public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        ItemStack s = stack == null ? ItemStack.f_41583_ : stack;
        switch (slot) { case MAINHAND -> inventory.f_35974_.set(inventory.f_35977_, s); case OFFHAND -> inventory.f_35976_.set(0, s); default -> inventory.f_35975_.set(slot.m_20749_(), s); }
    }
    @Override public void m_7380_(CompoundTag tag) { super.m_7380_(tag); tag.m_128405_("SelectedItemSlot", inventory.f_35977_); tag.m_128405_("XpLevel", f_36078_); tag.m_128405_("XpTotal", f_36079_); }
    @Override public void m_7378_(CompoundTag tag) { super.m_7378_(tag); inventory.f_35977_ = tag.m_128451_("SelectedItemSlot"); f_36078_ = tag.m_128451_("XpLevel"); f_36079_ = tag.m_128451_("XpTotal"); }
}
