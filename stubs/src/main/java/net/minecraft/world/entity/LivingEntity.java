// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.entity;

import java.util.*;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes = new AttributeMap();
    private final Map<MobEffect, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health = 20.0F, absorption, speed;
    public float f_20883_, f_20884_, f_20885_, f_20886_, yBodyRot, yBodyRotO, yHeadRot, yHeadRotO;
    public int f_20916_, f_20917_, f_20919_, hurtTime, hurtDuration, deathTime;
    public boolean f_20911_, f_20899_, swinging, jumping;
    public InteractionHand f_20912_, swingingArm;
    public float f_20900_, f_20901_, f_20902_, xxa, yya, zza;
    public final WalkAnimationState f_267362_ = new WalkAnimationState();
    public final WalkAnimationState walkAnimation = f_267362_;
    protected boolean f_20890_, dead;
    private LivingEntity lastHurtByMob, lastHurtMob;
    private int lastHurtByMobTimestamp, lastHurtMobTimestamp;
    private DamageSource lastDamageSource;
    private InteractionHand usedHand;
    private boolean usingItem;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        AttributeSupplier s = type == null ? null : net.minecraft.world.entity.ai.attributes.DefaultAttributes.m_22297_(type);
        if (s != null) s.applyTo(attributes);
        health = m_21233_();
    }
    public static AttributeSupplier.Builder m_21183_() {
        return AttributeSupplier.m_22244_().m_22266_(Attributes.f_22276_).m_22266_(Attributes.f_22278_).m_22266_(Attributes.f_22279_).m_22266_(Attributes.f_22284_).m_22266_(Attributes.f_22285_);
    }
    public static AttributeSupplier.Builder createLivingAttributes() { return m_21183_(); }

    public float m_21223_() { return health; }
    public float getHealth() { return health; }
    public void m_21153_(float v) { health = Math.max(0, Math.min(v, m_21233_())); }
    public void setHealth(float v) { m_21153_(v); }
    public float m_21233_() { return (float) m_21133_(Attributes.f_22276_); }
    public float getMaxHealth() { return m_21233_(); }
    public void m_5634_(float amount) { if (m_21223_() > 0) m_21153_(m_21223_() + amount); }
    public void heal(float amount) { m_5634_(amount); }
    public boolean m_21224_() { return m_21223_() <= 0; }
    public boolean isDeadOrDying() { return m_21224_(); }
    @Override public boolean m_6084_() { return !m_213877_() && m_21223_() > 0; }
    public float m_6103_() { return absorption; }
    public float getAbsorptionAmount() { return absorption; }
    public void m_7911_(float v) { absorption = Math.max(0, v); }
    public void setAbsorptionAmount(float v) { m_7911_(v); }

    /**
     * Unlike Minecraft, hurt here skips the invulnerability-time check, armor, effect and
     * enchantment reductions, shield blocking and knockback, so only the Forge attack, hurt and
     * damage events change the amount.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_6673_(source) || f_19853_ == null || f_19853_.m_5776_() || m_21224_()) return false;
        if (MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(this, source, amount))) return false;
        LivingHurtEvent hurt = new LivingHurtEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(hurt)) return false;
        amount = hurt.getAmount();
        if (amount <= 0) return false;
        float absorbed = Math.min(absorption, amount);
        absorption -= absorbed;
        LivingDamageEvent damage = new LivingDamageEvent(this, source, amount - absorbed);
        if (MinecraftForge.EVENT_BUS.post(damage)) return false;
        float dealt = damage.getAmount();
        lastDamageSource = source;
        if (source.m_7639_() instanceof LivingEntity attacker) { m_6703_(attacker); attacker.m_21335_(this); }
        f_20916_ = hurtTime = f_20917_ = hurtDuration = 10;
        f_19802_ = invulnerableTime = 20;
        if (dealt > 0) m_21153_(m_21223_() - dealt);
        if (m_21224_()) m_6667_(source);
        return true;
    }
    public void m_6667_(DamageSource source) {
        if (m_213877_() || f_20890_) return;
        if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) { if (m_21223_() <= 0) m_21153_(1); return; }
        f_20890_ = dead = true;
        f_19853_.m_7605_(this, (byte) 3);
        // Nothing is added to this list, so the Forge drops event sees an empty list with looting
        // 0; Minecraft fills it from the loot table and equipment first.
        java.util.List<net.minecraft.world.entity.item.ItemEntity> drops = new java.util.ArrayList<>();
        if (!f_19853_.m_5776_() && !MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.living.LivingDropsEvent(this, source, drops, 0, true))) drops.forEach(f_19853_::m_7967_);
    }
    public void die(DamageSource source) { m_6667_(source); }
    /** jumpFromGround: the host posts LivingJumpEvent (ForgeHooks.onLivingJump). */
    public void m_6135_() { MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.living.LivingEvent.LivingJumpEvent(this)); }
    @Override public void m_6074_() { m_6469_(m_269291_().m_287172_(), Float.MAX_VALUE); }
    public DamageSource m_21225_() { return lastDamageSource; }
    public DamageSource getLastDamageSource() { return lastDamageSource; }
    public LivingEntity m_21232_() { return lastHurtByMob; }
    public LivingEntity getKillCredit() { return m_21232_(); }
    /**
     * Always false here; Minecraft reports true while a shield is raised and in use.
     */
    public boolean m_21254_() { return false; }
    public boolean isBlocking() { return m_21254_(); }
    protected void m_7324_(Entity other) { doPush(other); }
    protected void doPush(Entity other) { other.m_7334_(this); }
    public LivingEntity m_21188_() { return lastHurtByMob; }
    public LivingEntity getLastHurtByMob() { return lastHurtByMob; }
    public int m_21213_() { return lastHurtByMobTimestamp; }
    public int getLastHurtByMobTimestamp() { return lastHurtByMobTimestamp; }
    public void m_6703_(LivingEntity e) { lastHurtByMob = e; lastHurtByMobTimestamp = f_19797_; }
    public void setLastHurtByMob(LivingEntity e) { m_6703_(e); }
    public LivingEntity m_21214_() { return lastHurtMob; }
    public LivingEntity getLastHurtMob() { return lastHurtMob; }
    public int m_21215_() { return lastHurtMobTimestamp; }
    public int getLastHurtMobTimestamp() { return lastHurtMobTimestamp; }
    public void m_21335_(Entity e) { lastHurtMob = e instanceof LivingEntity l ? l : null; lastHurtMobTimestamp = f_19797_; }
    public boolean m_6779_(LivingEntity target) { return target != this; }
    public boolean canAttack(LivingEntity target) { return m_6779_(target); }
    /**
     * Sharing a level is enough here; Minecraft also casts a ray and fails when blocks stand
     * between or the target is too far.
     */
    public boolean m_142582_(Entity e) { return e.f_19853_ == f_19853_; }
    public boolean hasLineOfSight(Entity e) { return m_142582_(e); }

    public AttributeMap m_21204_() { return attributes; }
    public AttributeMap getAttributes() { return attributes; }
    public AttributeInstance m_21051_(Attribute a) { return attributes.m_22146_(a); }
    public AttributeInstance getAttribute(Attribute a) { return m_21051_(a); }
    public double m_21133_(Attribute a) { return attributes.m_22181_(a); }
    public double getAttributeValue(Attribute a) { return m_21133_(a); }
    public double m_21172_(Attribute a) { return attributes.m_22185_(a); }

    public boolean m_7292_(MobEffectInstance inst) { return m_147207_(inst, null); }
    public boolean addEffect(MobEffectInstance inst) { return m_7292_(inst); }
    public boolean m_147207_(MobEffectInstance inst, Entity source) {
        if (!m_7301_(inst)) return false;
        MobEffectInstance old = activeEffects.get(inst.m_19544_());
        if (old == null) { activeEffects.put(inst.m_19544_(), inst); m_142540_(inst, source); return true; }
        if (!old.m_19558_(inst)) return false;
        m_141973_(old, true, source);
        return true;
    }
    public boolean addEffect(MobEffectInstance inst, Entity source) { return m_147207_(inst, source); }
    public void m_147215_(MobEffectInstance inst, Entity source) {
        MobEffectInstance old = activeEffects.put(inst.m_19544_(), inst);
        if (old == null) m_142540_(inst, source); else m_141973_(inst, true, source);
    }
    /** onEffectAdded / onEffectUpdated / onEffectRemoved: a server player tells its client (ServerPlayer). */
    protected void m_142540_(MobEffectInstance inst, Entity source) {}
    protected void m_141973_(MobEffectInstance inst, boolean reapply, Entity source) {}
    protected void m_7285_(MobEffectInstance inst) {}
    public boolean m_7301_(MobEffectInstance inst) { return true; }
    public boolean m_21023_(MobEffect e) { return activeEffects.containsKey(e); }
    public boolean hasEffect(MobEffect e) { return m_21023_(e); }
    public MobEffectInstance m_21124_(MobEffect e) { return activeEffects.get(e); }
    public MobEffectInstance getEffect(MobEffect e) { return m_21124_(e); }
    public boolean m_21195_(MobEffect e) { MobEffectInstance inst = m_6234_(e); if (inst != null) m_7285_(inst); return inst != null; }
    public boolean removeEffect(MobEffect e) { return m_21195_(e); }
    public MobEffectInstance m_6234_(MobEffect e) { return activeEffects.remove(e); }
    public boolean m_21219_() {
        boolean any = !activeEffects.isEmpty();
        for (MobEffectInstance inst : new ArrayList<>(activeEffects.values())) { activeEffects.remove(inst.m_19544_()); m_7285_(inst); }
        return any;
    }
    public boolean removeAllEffects() { return m_21219_(); }
    public Collection<MobEffectInstance> m_21220_() { return activeEffects.values(); }
    public Collection<MobEffectInstance> getActiveEffects() { return m_21220_(); }
    public Map<MobEffect, MobEffectInstance> m_21221_() { return activeEffects; }
    public Map<MobEffect, MobEffectInstance> getActiveEffectsMap() { return activeEffects; }
    protected void m_21217_() {
        for (Iterator<MobEffectInstance> it = activeEffects.values().iterator(); it.hasNext(); ) {
            MobEffectInstance inst = it.next();
            if (!inst.m_19552_(this, () -> m_141973_(inst, true, null))) { it.remove(); m_7285_(inst); }
        }
    }
    protected void tickEffects() { m_21217_(); }

    /**
     * Covers only rotation history, hurt timers, effect ticking and removal after twenty dying
     * ticks before aiStep; Minecraft's tick does much more, such as detecting equipment changes.
     */
    @Override
    public void m_8119_() {
        if (f_19853_ != null && MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.living.LivingEvent.LivingTickEvent(this))) return;
        super.m_8119_();
        f_20884_ = yBodyRotO = f_20883_; f_20886_ = yHeadRotO = f_20885_;
        if (f_20916_ > 0) f_20916_--;
        if (hurtTime > 0) hurtTime--;
        if (f_19853_ != null && !f_19853_.m_5776_()) m_21217_();
        if (m_21224_() && ++f_20919_ >= 20 && !m_213877_()) { deathTime = f_20919_; m_142687_(RemovalReason.KILLED); }
        m_8107_();
    }
    @Override public float m_6080_() { return f_20885_; }
    @Override public void m_5616_(float v) { f_20885_ = yHeadRot = v; }
    @Override public void m_5618_(float v) { f_20883_ = yBodyRot = v; }
    /**
     * Always 0, where Minecraft derives the swing progress from the swing timer.
     */
    public float m_21324_(float partial) { return 0; }
    public HumanoidArm m_5737_() { return HumanoidArm.RIGHT; }
    public boolean m_21255_() { return false; }
    public boolean isFallFlying() { return false; }
    public boolean m_5803_() { return false; }
    public boolean isSleeping() { return false; }
    public float m_6113_() { return speed; }
    public float getSpeed() { return speed; }
    public void m_7910_(float v) { speed = v; }
    public boolean m_6162_() { return false; }
    public boolean isBaby() { return false; }
    public boolean m_6107_() { return m_21224_(); }
    public void m_7023_(Vec3 travel) { travel(travel); }
    /**
     * Empty here, so nothing moves; Minecraft applies gravity, friction and the travel vector.
     */
    public void travel(Vec3 travel) {}
    public void m_6862_(boolean v) { f_20899_ = jumping = v; }
    public boolean m_21209_() { return false; }

    public ItemStack m_6844_(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.f_41583_); }
    public ItemStack getItemBySlot(EquipmentSlot slot) { return m_6844_(slot); }
    public void m_8061_(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack == null ? ItemStack.f_41583_ : stack); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { m_8061_(slot, stack); }
    public Iterable<ItemStack> m_6168_() { return List.of(m_6844_(EquipmentSlot.FEET), m_6844_(EquipmentSlot.LEGS), m_6844_(EquipmentSlot.CHEST), m_6844_(EquipmentSlot.HEAD)); }
    public ItemStack m_21120_(InteractionHand hand) { return m_6844_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND); }
    public ItemStack getItemInHand(InteractionHand hand) { return m_21120_(hand); }
    public void m_21008_(InteractionHand hand, ItemStack stack) { m_8061_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack); }
    public void setItemInHand(InteractionHand hand, ItemStack stack) { m_21008_(hand, stack); }
    public ItemStack m_21205_() { return m_6844_(EquipmentSlot.MAINHAND); }
    public ItemStack getMainHandItem() { return m_21205_(); }
    public ItemStack m_21206_() { return m_6844_(EquipmentSlot.OFFHAND); }
    public ItemStack getOffhandItem() { return m_21206_(); }
    public boolean m_21093_(java.util.function.Predicate<ItemStack> p) { return p.test(m_21205_()) || p.test(m_21206_()); }
    /**
     * Ignores broadcast and keeps no swing timer; Minecraft restarts a swing only when none is
     * under way or it is past halfway, and on a server with broadcast sends it to watching
     * players.
     */
    public void m_21011_(InteractionHand hand, boolean broadcast) { f_20911_ = swinging = true; f_20912_ = swingingArm = hand; }
    public void swing(InteractionHand hand, boolean broadcast) { m_21011_(hand, broadcast); }
    public void m_6674_(InteractionHand hand) { m_21011_(hand, false); }
    public void swing(InteractionHand hand) { m_6674_(hand); }
    public boolean m_6117_() { return usingItem; }
    public boolean isUsingItem() { return usingItem; }
    /**
     * Records just the flag and hand, with no use duration and no Forge start event; empty stacks
     * are accepted, which Minecraft refuses.
     */
    public void m_6672_(InteractionHand hand) { usingItem = true; usedHand = hand; }
    public void m_5810_() { usingItem = false; }
    public InteractionHand m_7655_() { return usedHand == null ? InteractionHand.MAIN_HAND : usedHand; }
    public ItemStack m_21211_() { return usingItem ? m_21120_(m_7655_()) : ItemStack.f_41583_; }

    /**
     * Saves only health and absorption; Minecraft also writes hurt and death times, attributes,
     * active effects and more.
     */
    @Override
    public void m_7380_(CompoundTag tag) { tag.m_128350_("Health", health); tag.m_128350_("AbsorptionAmount", absorption); }
    public void addAdditionalSaveData(CompoundTag tag) { m_7380_(tag); }
    @Override
    public void m_7378_(CompoundTag tag) { if (tag.m_128441_("Health")) health = tag.m_128457_("Health"); absorption = tag.m_128457_("AbsorptionAmount"); }
    public void readAdditionalSaveData(CompoundTag tag) { m_7378_(tag); }
}
