// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

/**
 * Keeps the no-AI and left-handed flags in plain fields, where Minecraft holds them in synced
 * entity data.
 */
public abstract class Mob extends LivingEntity {
    public final GoalSelector f_21345_, f_21346_, goalSelector, targetSelector;
    protected LookControl f_21365_;
    protected MoveControl f_21342_;
    protected PathNavigation f_21344_;
    protected int f_21364_;
    private LivingEntity target;
    private boolean persistenceRequired, noAi, leftHanded, spawnCancelled;
    private BlockPos restrictCenter = BlockPos.f_121853_;
    private float restrictRadius = -1.0F;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        goalSelector = f_21345_ = new GoalSelector(null);
        targetSelector = f_21346_ = new GoalSelector(null);
        f_21365_ = new LookControl(this);
        f_21342_ = new MoveControl(this);
        f_21344_ = new PathNavigation(this);
        if (level != null && !level.m_5776_()) m_8099_();
    }
    public static AttributeSupplier.Builder m_21552_() { return LivingEntity.m_21183_().m_22268_(Attributes.f_22277_, 16.0).m_22266_(Attributes.f_22282_); }
    public static AttributeSupplier.Builder createMobAttributes() { return m_21552_(); }
    protected void m_8099_() {}
    protected void registerGoals() { m_8099_(); }
    @Override public void m_8119_() {
        super.m_8119_();
        // Ticks both goal selectors straight from tick here and never ticks navigation, move or
        // look control, all of which Minecraft ticks in its server AI step.
        if (f_19853_ != null && !f_19853_.m_5776_() && !noAi && m_6084_()) { f_21346_.m_25373_(); f_21345_.m_25373_(); m_8024_(); }
    }
    protected void m_8024_() {}
    public LivingEntity m_5448_() { return target; }
    public LivingEntity getTarget() { return target; }
    public void m_6710_(LivingEntity t) { target = t; }
    public void setTarget(LivingEntity t) { m_6710_(t); }
    public PathNavigation m_21573_() { return f_21344_; }
    public PathNavigation getNavigation() { return f_21344_; }
    public LookControl m_21563_() { return f_21365_; }
    public LookControl getLookControl() { return f_21365_; }
    public MoveControl m_21566_() { return f_21342_; }
    public boolean m_21525_() { return noAi; }
    public boolean isNoAi() { return noAi; }
    public void m_21557_(boolean v) { noAi = v; }
    public void setNoAi(boolean v) { noAi = v; }
    public void m_21530_() { persistenceRequired = true; }
    public void setPersistenceRequired() { m_21530_(); }
    public boolean m_21532_() { return persistenceRequired; }
    public boolean m_6785_(double distance) { return true; }
    public boolean removeWhenFarAway(double distance) { return m_6785_(distance); }
    /**
     * Deals only the attack damage attribute, while Minecraft also adds the enchantment damage
     * bonus, knockback and fire aspect.
     */
    public boolean m_7327_(Entity e) { return e.m_6469_(m_269291_().m_269333_(this), (float) m_21133_(Attributes.f_22281_)); }
    public boolean doHurtTarget(Entity e) { return m_7327_(e); }
    public void m_21553_(boolean v) { leftHanded = v; }
    public boolean m_21526_() { return leftHanded; }
    @Override public HumanoidArm m_5737_() { return leftHanded ? HumanoidArm.LEFT : HumanoidArm.RIGHT; }
    /**
     * Returns the data untouched here, skipping Minecraft's random follow-range bonus and
     * left-handed roll.
     */
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason, SpawnGroupData data, CompoundTag tag) { return data; }
    public boolean isSpawnCancelled() { return spawnCancelled; }
    public void setSpawnCancelled(boolean v) { spawnCancelled = v; }
    public void m_21446_(BlockPos center, int radius) { restrictCenter = center; restrictRadius = radius; }
    public void restrictTo(BlockPos center, int radius) { m_21446_(center, radius); }
    public void m_21662_() { restrictRadius = -1.0F; }
    public void clearRestriction() { m_21662_(); }
    public boolean m_21536_() { return restrictRadius != -1.0F; }
    public boolean hasRestriction() { return m_21536_(); }
    public BlockPos m_21534_() { return restrictCenter; }
    public BlockPos getRestrictCenter() { return restrictCenter; }
    public float m_21535_() { return restrictRadius; }
    public float getRestrictRadius() { return restrictRadius; }
    public boolean m_21444_(BlockPos p) { return restrictRadius == -1.0F || restrictCenter.m_123331_(p) < restrictRadius * restrictRadius; }
    /**
     * Does nothing in this stub, while Minecraft stores the drop chance for the slot.
     */
    public void m_21409_(EquipmentSlot slot, float chance) {}
    @Override public void m_7380_(CompoundTag tag) { super.m_7380_(tag); tag.m_128379_("PersistenceRequired", persistenceRequired); if (noAi) tag.m_128379_("NoAI", true); }
    @Override public void m_7378_(CompoundTag tag) { super.m_7378_(tag); persistenceRequired = tag.m_128471_("PersistenceRequired"); noAi = tag.m_128471_("NoAI"); }
}
