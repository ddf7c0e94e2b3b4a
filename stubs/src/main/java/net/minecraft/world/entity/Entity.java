// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.entity;

import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.CapabilityProvider;
import net.minecraftforge.common.util.ITeleporter;

public abstract class Entity extends CapabilityProvider<Entity> {
    public enum RemovalReason { KILLED(true, false), DISCARDED(true, false), UNLOADED_TO_CHUNK(false, true), UNLOADED_WITH_PLAYER(false, false), CHANGED_DIMENSION(false, false);
        private final boolean destroy, save;
        RemovalReason(boolean destroy, boolean save) { this.destroy = destroy; this.save = save; }
        public boolean m_146965_() { return destroy; }
        public boolean m_146966_() { return save; }
    }
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private int id = ENTITY_COUNTER.incrementAndGet();
    private final EntityType<?> type;
    public Level f_19853_;
    protected UUID f_19820_ = UUID.randomUUID();
    private double x, y, z;
    public double f_19854_, f_19855_, f_19856_, xo, yo, zo;
    public double f_19790_, f_19791_, f_19792_, xOld, yOld, zOld;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot, xRot;
    public float f_19859_, f_19860_, yRotO, xRotO;
    private AABB bb = new AABB(0, 0, 0, 0, 0, 0);
    protected EntityDimensions f_19815_;
    protected boolean f_19861_;
    public boolean f_19862_, f_19863_, f_19864_, f_19812_, f_19794_, f_19811_, horizontalCollision, verticalCollision, hurtMarked, hasImpulse, noPhysics, noCulling;
    public int f_19797_, tickCount, f_19802_, invulnerableTime;
    public float f_19789_, fallDistance, f_19787_, f_19788_;
    protected final RandomSource f_19796_ = RandomSource.m_216327_();
    public final RandomSource random = f_19796_;
    private CompoundTag persistentData;
    private final Set<String> tags = new HashSet<>();
    private RemovalReason removalReason;
    private boolean noGravity, invulnerable, invisible, silent, glowing, shiftKeyDown, sprinting, swimming, customNameVisible, addedToWorld;
    private Component customName;
    private int remainingFireTicks, airSupply = 300, portalCooldown, ticksFrozen;
    private final List<Entity> passengers = new ArrayList<>();
    private Entity vehicle;
    protected final SynchedEntityData f_19804_;
    protected float maxUpStep = 0.6F;

    public Entity(EntityType<?> type, Level level) {
        super(Entity.class);
        this.type = type;
        this.f_19853_ = level;
        // A null type gets 0.6 by 1.8 dimensions here; Minecraft reads them from the type and
        // would fail on null.
        this.f_19815_ = type == null ? new EntityDimensions(0.6F, 1.8F, false) : type.m_20680_();
        this.f_19804_ = new SynchedEntityData(this);
        m_8097_();
        m_6034_(0, 0, 0);
        gatherCapabilities();
    }

    protected void m_8097_() {}
    protected void defineSynchedData() {}
    protected abstract void m_7378_(CompoundTag tag);
    protected abstract void m_7380_(CompoundTag tag);
    public Packet<ClientGamePacketListener> m_5654_() { return null; }
    public Packet<ClientGamePacketListener> getAddEntityPacket() { return m_5654_(); }

    public int m_19879_() { return id; }
    public int getId() { return id; }
    public void m_20234_(int id) { this.id = id; }
    public UUID m_20148_() { return f_19820_; }
    public UUID getUUID() { return f_19820_; }
    public String m_20149_() { return f_19820_.toString(); }
    public String getStringUUID() { return m_20149_(); }
    public void m_20084_(UUID uuid) { this.f_19820_ = uuid; }
    public void setUUID(UUID uuid) { m_20084_(uuid); }
    public EntityType<?> m_6095_() { return type; }
    public EntityType<?> getType() { return type; }
    public Level m_9236_() { return f_19853_; }
    public Level level() { return f_19853_; }
    public void m_284535_(Level level) { this.f_19853_ = level; }
    public MinecraftServer m_20194_() { return f_19853_ == null ? null : f_19853_.m_7654_(); }
    public MinecraftServer getServer() { return m_20194_(); }
    public CompoundTag getPersistentData() { if (persistentData == null) persistentData = new CompoundTag(); return persistentData; }
    public boolean isAddedToWorld() { return addedToWorld; }
    public void onAddedToWorld() { addedToWorld = true; }
    public void onRemovedFromWorld() { addedToWorld = false; }

    public double m_20185_() { return x; }
    public double m_20186_() { return y; }
    public double m_20189_() { return z; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public double m_20188_() { return y + m_20192_(); }
    public double getEyeY() { return m_20188_(); }
    public double m_20227_(double f) { return y + m_20206_() * f; }
    public int m_146903_() { return (int) Math.floor(x); }
    public int m_146904_() { return (int) Math.floor(y); }
    public int m_146907_() { return (int) Math.floor(z); }
    public Vec3 m_20182_() { return new Vec3(x, y, z); }
    public Vec3 position() { return m_20182_(); }
    public BlockPos m_20183_() { return new BlockPos(m_146903_(), m_146904_(), m_146907_()); }
    public BlockPos blockPosition() { return m_20183_(); }
    public BlockPos m_20097_() { return new BlockPos(m_146903_(), (int) Math.floor(y - 0.2), m_146907_()); }
    public ChunkPos m_146902_() { return new ChunkPos(m_146903_() >> 4, m_146907_() >> 4); }
    public ChunkPos chunkPosition() { return m_146902_(); }
    public Vec3 m_146892_() { return new Vec3(x, m_20188_(), z); }
    public Vec3 getEyePosition() { return m_146892_(); }
    public Vec3 m_20299_(float partial) { return new Vec3(lerp(partial, f_19854_, x), lerp(partial, f_19855_, y) + m_20192_(), lerp(partial, f_19856_, z)); }
    public Vec3 getEyePosition(float partial) { return m_20299_(partial); }
    public Vec3 m_20318_(float partial) { return new Vec3(lerp(partial, f_19854_, x), lerp(partial, f_19855_, y), lerp(partial, f_19856_, z)); }
    public Vec3 getPosition(float partial) { return m_20318_(partial); }
    private static double lerp(float t, double a, double b) { return a + (b - a) * t; }

    public void m_6034_(double x, double y, double z) { m_20343_(x, y, z); float w = f_19815_.f_20377_ / 2; bb = new AABB(x - w, y, z - w, x + w, y + f_19815_.f_20378_, z + w); }
    public void setPos(double x, double y, double z) { m_6034_(x, y, z); }
    public void m_146884_(Vec3 v) { m_6034_(v.x, v.y, v.z); }
    public void setPos(Vec3 v) { m_146884_(v); }
    public final void m_20343_(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    public void m_7678_(double x, double y, double z, float yRot, float xRot) { m_6034_(x, y, z); m_146922_(yRot); m_146926_(xRot); m_146867_(); }
    public void moveTo(double x, double y, double z, float yRot, float xRot) { m_7678_(x, y, z, yRot, xRot); }
    public void m_20219_(Vec3 v) { m_7678_(v.x, v.y, v.z, yRot, xRot); }
    public void moveTo(Vec3 v) { m_20219_(v); }
    public void m_20035_(BlockPos p, float yRot, float xRot) { m_7678_(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5, yRot, xRot); }
    public void m_6027_(double x, double y, double z) { m_7678_(x, y, z, yRot, xRot); }
    public void m_6021_(double x, double y, double z) { m_7678_(x, y, z, yRot, xRot); }
    public void teleportTo(double x, double y, double z) { m_6021_(x, y, z); }
    public boolean m_264318_(ServerLevel level, double x, double y, double z, Set<RelativeMovement> rel, float yRot, float xRot) { Entity e = changeLevel(level); e.m_7678_(x, y, z, yRot, xRot); return true; }
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<RelativeMovement> rel, float yRot, float xRot) { return m_264318_(level, x, y, z, rel, yRot, xRot); }
    public void m_146867_() { f_19854_ = xo = f_19790_ = xOld = x; f_19855_ = yo = f_19791_ = yOld = y; f_19856_ = zo = f_19792_ = zOld = z; f_19859_ = yRotO = yRot; f_19860_ = xRotO = xRot; }
    public void m_20324_(double x, double y, double z) { m_6034_(x, y, z); }
    /**
     * Moves this same object to the new level; Minecraft's dimension change instead creates a
     * fresh entity there, copies this one into it with restoreFrom and removes the original.
     */
    protected Entity changeLevel(ServerLevel level) {
        if (f_19853_ == level) return this;
        if (f_19853_ != null) f_19853_.removeEntityInternal(this);
        f_19853_ = level;
        if (level != null) level.m_7967_(this);
        return this;
    }
    public Entity changeDimension(ServerLevel level, ITeleporter teleporter) { if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.EntityTravelToDimensionEvent(this, level.m_46472_()))) return null; return teleporter.placeEntity(this, f_19853_ instanceof ServerLevel from ? from : null, level, yRot, spawnPortal -> changeLevel(level)); }
    public Entity changeDimension(ServerLevel level) { return changeLevel(level); }

    public Vec3 m_20184_() { return deltaMovement; }
    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void m_20256_(Vec3 v) { deltaMovement = v; }
    public void setDeltaMovement(Vec3 v) { deltaMovement = v; }
    public void m_20334_(double x, double y, double z) { deltaMovement = new Vec3(x, y, z); }
    public void setDeltaMovement(double x, double y, double z) { m_20334_(x, y, z); }
    public void m_5997_(double x, double y, double z) { deltaMovement = deltaMovement.m_82520_(x, y, z); f_19812_ = hasImpulse = true; }
    public void push(double x, double y, double z) { m_5997_(x, y, z); }
    public void m_246865_(Vec3 v) { m_5997_(v.x, v.y, v.z); }
    /**
     * Adds the vector straight to the position, with no collision, step-up, fall distance or
     * ground update, all of which Minecraft's move performs.
     */
    public void m_6478_(MoverType type, Vec3 v) { m_6034_(x + v.x, y + v.y, z + v.z); }
    public void move(MoverType type, Vec3 v) { m_6478_(type, v); }

    public float m_146908_() { return yRot; }
    public float m_146909_() { return xRot; }
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public void m_146922_(float v) { yRot = v; }
    public void m_146926_(float v) { xRot = v; }
    public void setYRot(float v) { yRot = v; }
    public void setXRot(float v) { xRot = v; }
    public float m_6080_() { return 0; }
    public float getYHeadRot() { return m_6080_(); }
    public void m_5616_(float v) {}
    public void setYHeadRot(float v) { m_5616_(v); }
    public void m_5618_(float v) {}
    public void setYBodyRot(float v) { m_5618_(v); }
    public float m_5675_(float partial) { return partial == 1.0F ? yRot : (float) lerp(partial, f_19859_, yRot); }
    public float m_5686_(float partial) { return partial == 1.0F ? xRot : (float) lerp(partial, f_19860_, xRot); }
    public final Vec3 m_20171_(float xRot, float yRot) {
        float f = xRot * 0.017453292F, g = -yRot * 0.017453292F;
        float h = (float) Math.cos(g), i = (float) Math.sin(g), j = (float) Math.cos(f), k = (float) Math.sin(f);
        return new Vec3(i * j, -k, h * j);
    }
    public Vec3 m_20154_() { return m_20252_(1.0F); }
    public Vec3 getLookAngle() { return m_20154_(); }
    public Vec3 m_20252_(float partial) { return m_20171_(m_5686_(partial), m_5675_(partial)); }
    public Vec3 getViewVector(float partial) { return m_20252_(partial); }
    /**
     * Ignores the anchor and always aims from the eyes; it neither wraps the angles to -180..180
     * nor copies them into the previous rotations, as Minecraft does.
     */
    public void m_7618_(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor anchor, Vec3 target) {
        double dx = target.x - x, dy = target.y - m_20188_(), dz = target.z - z, h = Math.sqrt(dx * dx + dz * dz);
        m_146926_((float) -(Math.atan2(dy, h) * 57.2957763671875)); m_146922_((float) (Math.atan2(dz, dx) * 57.2957763671875) - 90.0F); m_5616_(yRot);
    }

    public AABB m_20191_() { return bb; }
    public AABB getBoundingBox() { return bb; }
    public void m_20011_(AABB box) { bb = box; }
    public void setBoundingBox(AABB box) { bb = box; }
    public float m_20205_() { return f_19815_.f_20377_; }
    public float getBbWidth() { return m_20205_(); }
    public float m_20206_() { return f_19815_.f_20378_; }
    public float getBbHeight() { return m_20206_(); }
    public float m_20192_() { return f_19815_.f_20378_ * 0.85F; }
    public float getEyeHeight() { return m_20192_(); }
    public EntityDimensions m_6972_(Pose pose) { return f_19815_; }
    public void m_6210_() { f_19815_ = m_6972_(Pose.STANDING); m_6034_(x, y, z); }
    public void refreshDimensions() { m_6210_(); }
    public Pose m_20089_() { return Pose.STANDING; }
    public float m_274421_() { return maxUpStep; }
    public float getStepHeight() { return maxUpStep; }
    public void m_274367_(float v) { maxUpStep = v; }
    public void setMaxUpStep(float v) { m_274367_(v); }
    public void m_6453_(double x, double y, double z, float yRot, float xRot, int steps, boolean teleport) { m_6034_(x, y, z); m_146922_(yRot); m_146926_(xRot); }
    public void m_7334_(Entity other) { push(other); }
    /**
     * Empty here; Minecraft pushes the two entities apart unless they share a vehicle or either
     * has noPhysics set.
     */
    public void push(Entity other) {}
    public double m_20238_(Vec3 v) { return v.m_82531_(x, y, z); }
    public double distanceToSqr(Vec3 v) { return m_20238_(v); }
    public double m_20275_(double a, double b, double c) { double dx = x - a, dy = y - b, dz = z - c; return dx * dx + dy * dy + dz * dz; }
    public double distanceToSqr(double a, double b, double c) { return m_20275_(a, b, c); }
    public double m_20280_(Entity e) { return m_20275_(e.x, e.y, e.z); }
    public double distanceToSqr(Entity e) { return m_20280_(e); }
    public float m_20270_(Entity e) { return (float) Math.sqrt(m_20280_(e)); }
    public float distanceTo(Entity e) { return m_20270_(e); }
    public boolean m_19950_(Entity e, double d) { return m_20280_(e) < d * d; }
    public boolean closerThan(Entity e, double d) { return m_19950_(e, d); }

    public boolean m_20049_(String tag) { return tags.size() < 1024 && tags.add(tag); }
    public boolean addTag(String tag) { return m_20049_(tag); }
    public boolean m_20137_(String tag) { return tags.remove(tag); }
    public boolean removeTag(String tag) { return m_20137_(tag); }
    public Set<String> m_19880_() { return tags; }
    public Set<String> getTags() { return tags; }

    public void m_8119_() { m_6075_(); }
    public void tick() { m_8119_(); }
    /**
     * Only records the old position, sets the ground flag and counts down timers, so fire runs out
     * without harm; Minecraft's base tick also burns the entity, updates water and lava state,
     * handles portals and freezing, and damages it below the world.
     */
    public void m_6075_() {
        m_146867_();
        // On the ground when the block just under the feet has a collision shape (the host finds this as it moves the entity).
        if (f_19853_ != null) { BlockPos below = BlockPos.m_274561_(x, y - 1.0E-5, z); f_19861_ = !f_19853_.m_8055_(below).m_60812_(f_19853_, below).m_83281_(); }
        f_19797_++; tickCount++;
        if (remainingFireTicks > 0) remainingFireTicks--;
        if (portalCooldown > 0) portalCooldown--;
        if (f_19802_ > 0) f_19802_--;
        if (invulnerableTime > 0) invulnerableTime--;
    }
    public void baseTick() { m_6075_(); }
    public void m_6074_() { m_142687_(RemovalReason.KILLED); }
    public void kill() { m_6074_(); }
    public void m_146870_() { m_142687_(RemovalReason.DISCARDED); }
    public void discard() { m_146870_(); }
    public void m_142687_(RemovalReason reason) { m_142467_(reason); }
    public void remove(RemovalReason reason) { m_142687_(reason); }
    /**
     * Always dismounts this entity; Minecraft leaves it on its vehicle unless the reason destroys
     * it, so here a chunk unload also ends riding.
     */
    public void m_142467_(RemovalReason reason) {
        if (removalReason == null) removalReason = reason;
        m_20153_();
        m_8127_();
        if (f_19853_ != null) f_19853_.removeEntityInternal(this);
    }
    public void setRemoved(RemovalReason reason) { m_142467_(reason); }
    public boolean m_213877_() { return removalReason != null; }
    public boolean isRemoved() { return m_213877_(); }
    public RemovalReason m_146911_() { return removalReason; }
    public RemovalReason getRemovalReason() { return removalReason; }
    public void m_146912_() { removalReason = null; }
    public boolean m_6084_() { return !m_213877_(); }
    public boolean isAlive() { return m_6084_(); }
    /**
     * Changes nothing and returns true whenever the entity is not invulnerable; Minecraft's base
     * hurt marks the entity hurt and always returns false.
     */
    public boolean m_6469_(DamageSource source, float amount) { return !m_6673_(source); }
    public boolean hurt(DamageSource source, float amount) { return m_6469_(source, amount); }
    /**
     * Ignores the source, so even /kill and the void cannot hurt an invulnerable entity here;
     * Minecraft lets through damage types tagged to bypass invulnerability, and creative players.
     */
    public boolean m_6673_(DamageSource source) { return m_213877_() || invulnerable; }
    public DamageSources m_269291_() { return f_19853_.m_269111_(); }
    public DamageSources damageSources() { return m_269291_(); }
    public boolean m_20147_() { return invulnerable; }
    public boolean isInvulnerable() { return invulnerable; }
    public void m_20331_(boolean v) { invulnerable = v; }
    public void setInvulnerable(boolean v) { invulnerable = v; }

    public Component m_7755_() { return customName != null ? customName : m_6095_() == null ? Component.m_237113_(getClass().getSimpleName()) : m_6095_().m_20676_(); }
    public Component getName() { return m_7755_(); }
    public Component m_5446_() { return m_7755_(); }
    public Component getDisplayName() { return m_5446_(); }
    public Component m_7770_() { return customName; }
    public Component getCustomName() { return customName; }
    public void m_6593_(Component name) { customName = name; }
    public void setCustomName(Component name) { customName = name; }
    public boolean m_8077_() { return customName != null; }
    public boolean hasCustomName() { return m_8077_(); }
    public void m_20340_(boolean v) { customNameVisible = v; }
    public boolean m_20151_() { return customNameVisible; }
    public String m_6302_() { return m_20149_(); }
    public String getScoreboardName() { return m_6302_(); }
    /**
     * Always false; Minecraft compares the scoreboard teams of the two entities.
     */
    public boolean m_7307_(Entity other) { return false; }
    public boolean isAlliedTo(Entity other) { return m_7307_(other); }
    public boolean m_20310_(int level) { return false; }
    public boolean m_7306_(Entity other) { return this == other; }
    public void m_213846_(Component message) {}
    public void sendSystemMessage(Component message) { m_213846_(message); }

    public boolean m_20068_() { return noGravity; }
    public boolean isNoGravity() { return noGravity; }
    public void m_20242_(boolean v) { noGravity = v; }
    public void setNoGravity(boolean v) { noGravity = v; }
    public boolean m_20145_() { return invisible; }
    public boolean isInvisible() { return invisible; }
    public void m_6842_(boolean v) { invisible = v; }
    public void setInvisible(boolean v) { invisible = v; }
    public boolean m_20067_() { return silent; }
    public void m_20225_(boolean v) { silent = v; }
    public void setSilent(boolean v) { silent = v; }
    public boolean m_142038_() { return glowing; }
    public void m_146915_(boolean v) { glowing = v; }
    public boolean m_20096_() { return f_19861_; }
    public boolean onGround() { return f_19861_; }
    public void m_6853_(boolean v) { f_19861_ = v; }
    public void setOnGround(boolean v) { f_19861_ = v; }
    public boolean m_6144_() { return shiftKeyDown; }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void m_20260_(boolean v) { shiftKeyDown = v; }
    public void setShiftKeyDown(boolean v) { shiftKeyDown = v; }
    public boolean m_6047_() { return shiftKeyDown; }
    /**
     * Crouching follows the shift key here; Minecraft reads it from the pose, which this class
     * keeps at standing.
     */
    public boolean isCrouching() { return shiftKeyDown; }
    public boolean m_20161_() { return shiftKeyDown; }
    public boolean m_20142_() { return sprinting; }
    public boolean isSprinting() { return sprinting; }
    public void m_6858_(boolean v) { sprinting = v; }
    public void setSprinting(boolean v) { sprinting = v; }
    public boolean m_6069_() { return swimming; }
    public boolean isSwimming() { return swimming; }
    public void m_20282_(boolean v) { swimming = v; }
    /**
     * This and the following water, rain and lava checks all return false; Minecraft updates that
     * state from the surrounding blocks as the entity ticks.
     */
    public boolean m_20069_() { return false; }
    public boolean isInWater() { return false; }
    public boolean m_20070_() { return false; }
    public boolean m_20071_() { return false; }
    public boolean m_20072_() { return false; }
    public boolean m_20077_() { return false; }
    public boolean isInLava() { return false; }
    public boolean m_5842_() { return false; }
    public boolean m_6060_() { return remainingFireTicks > 0; }
    public boolean isOnFire() { return m_6060_(); }
    public void m_20254_(int seconds) { remainingFireTicks = Math.max(remainingFireTicks, seconds * 20); }
    public void setSecondsOnFire(int seconds) { m_20254_(seconds); }
    public void m_7311_(int ticks) { remainingFireTicks = ticks; }
    public int m_20094_() { return remainingFireTicks; }
    public void m_20095_() { remainingFireTicks = 0; }
    public void clearFire() { m_20095_(); }
    public int m_20146_() { return airSupply; }
    public void m_20301_(int v) { airSupply = v; }
    public int m_6062_() { return 300; }
    public int m_146888_() { return ticksFrozen; }
    public void m_146917_(int v) { ticksFrozen = v; }
    public void setTicksFrozen(int v) { ticksFrozen = v; }
    public int m_20092_() { return portalCooldown; }
    public void m_20091_() { portalCooldown = 300; }
    public void m_287199_(int v) { portalCooldown = v; }
    public void m_183634_() { f_19789_ = fallDistance = 0; }
    public void resetFallDistance() { m_183634_(); }
    /**
     * True while not removed; Minecraft's base class always returns false and leaves picking to
     * subclasses.
     */
    public boolean m_6087_() { return m_6084_(); }
    public boolean isPickable() { return m_6087_(); }
    public boolean m_6094_() { return false; }
    public boolean isPushable() { return m_6094_(); }
    public boolean m_6097_() { return true; }
    public boolean m_5829_() { return false; }
    public boolean m_5833_() { return false; }
    public boolean isSpectator() { return m_5833_(); }
    public boolean m_6783_(double distance) { return true; }
    public boolean m_6000_(double x, double y, double z) { return true; }
    public void m_7822_(byte id) {}
    public void handleEntityEvent(byte id) { m_7822_(id); }
    public RandomSource m_217043_() { return f_19796_; }
    public RandomSource getRandom() { return f_19796_; }
    public void m_5496_(SoundEvent sound, float volume, float pitch) {}
    public void playSound(SoundEvent sound, float volume, float pitch) { m_5496_(sound, volume, pitch); }
    public SynchedEntityData m_20088_() { return f_19804_; }
    public SynchedEntityData getEntityData() { return f_19804_; }
    public void m_20124_(Pose pose) {}
    public void m_8107_() {}
    public boolean m_6072_() { return false; }
    public boolean m_6128_() { return false; }

    public List<Entity> m_20197_() { return passengers; }
    public List<Entity> getPassengers() { return passengers; }
    public Entity m_146895_() { return passengers.isEmpty() ? null : passengers.get(0); }
    public boolean m_20160_() { return !passengers.isEmpty(); }
    public boolean isVehicle() { return m_20160_(); }
    public boolean m_20159_() { return vehicle != null; }
    public boolean isPassenger() { return m_20159_(); }
    public Entity m_20202_() { return vehicle; }
    public Entity getVehicle() { return vehicle; }
    public Entity m_20201_() { Entity e = this; while (e.vehicle != null) e = e.vehicle; return e; }
    /**
     * Only itself and null are refused, and the force flag is ignored; Minecraft also refuses a
     * vehicle that already rides this entity and, unless forced, one that cannot take it as a
     * passenger.
     */
    public boolean m_7998_(Entity v, boolean force) { if (v == this || v == null) return false; m_8127_(); vehicle = v; v.passengers.add(this); return true; }
    public boolean startRiding(Entity v, boolean force) { return m_7998_(v, force); }
    public boolean m_20329_(Entity v) { return m_7998_(v, false); }
    public void m_8127_() { if (vehicle != null) { vehicle.passengers.remove(this); vehicle = null; } }
    public void stopRiding() { m_8127_(); }
    public void m_6038_() { m_8127_(); }
    public void m_20153_() { for (Entity p : new ArrayList<>(passengers)) p.m_8127_(); }
    public void ejectPassengers() { m_20153_(); }
    public boolean m_20363_(Entity e) { Entity v = vehicle; while (v != null) { if (v == e) return true; v = v.vehicle; } return false; }

    public boolean m_20223_(CompoundTag tag) {
        if (m_213877_() && !m_146911_().m_146966_() || m_20159_()) return false;
        String id = m_20078_();
        if (id == null) return false;
        tag.m_128359_("id", id);
        m_20240_(tag);
        return true;
    }
    public boolean save(CompoundTag tag) { return m_20223_(tag); }
    /**
     * Refuses a passenger because it goes through save; Minecraft's saveAsPassenger writes riding
     * entities too.
     */
    public boolean m_20086_(CompoundTag tag) { return m_20223_(tag); }
    public final String m_20078_() { var key = type == null ? null : EntityType.m_20613_(type); return key == null ? null : key.toString(); }
    /**
     * Writes fewer fields than Minecraft, with no Air, PortalCooldown, TicksFrozen,
     * CustomNameVisible, Passengers or capabilities, and stores the custom name as plain text
     * where Minecraft writes JSON.
     */
    public CompoundTag m_20240_(CompoundTag tag) {
        ListTag pos = new ListTag(); pos.add(DoubleTag.m_128500_(x)); pos.add(DoubleTag.m_128500_(y)); pos.add(DoubleTag.m_128500_(z));
        tag.m_128365_("Pos", pos);
        ListTag motion = new ListTag(); motion.add(DoubleTag.m_128500_(deltaMovement.x)); motion.add(DoubleTag.m_128500_(deltaMovement.y)); motion.add(DoubleTag.m_128500_(deltaMovement.z));
        tag.m_128365_("Motion", motion);
        ListTag rot = new ListTag(); rot.add(FloatTag.m_128566_(yRot)); rot.add(FloatTag.m_128566_(xRot));
        tag.m_128365_("Rotation", rot);
        tag.m_128350_("FallDistance", f_19789_);
        tag.m_128376_("Fire", (short) remainingFireTicks);
        tag.m_128379_("OnGround", f_19861_);
        tag.m_128379_("Invulnerable", invulnerable);
        tag.m_128362_("UUID", f_19820_);
        if (customName != null) tag.m_128359_("CustomName", customName.getString());
        if (silent) tag.m_128379_("Silent", true);
        if (noGravity) tag.m_128379_("NoGravity", true);
        if (glowing) tag.m_128379_("Glowing", true);
        if (persistentData != null) tag.m_128365_("ForgeData", persistentData.m_6426_());
        if (!tags.isEmpty()) { ListTag list = new ListTag(); for (String t : tags) list.add(net.minecraft.nbt.StringTag.m_129297_(t)); tag.m_128365_("Tags", list); }
        m_7380_(tag);
        return tag;
    }
    public CompoundTag saveWithoutId(CompoundTag tag) { return m_20240_(tag); }
    /**
     * Takes Pos and Motion as stored; Minecraft rejects non-finite positions, clamps x and z to a
     * fixed range near thirty million, and zeroes motion components larger than 10.
     */
    public void m_20258_(CompoundTag tag) {
        if (tag.m_128425_("Pos", 9)) { ListTag p = tag.m_128437_("Pos", 6); m_6034_(p.m_128772_(0), p.m_128772_(1), p.m_128772_(2)); }
        if (tag.m_128425_("Motion", 9)) { ListTag m = tag.m_128437_("Motion", 6); m_20334_(m.m_128772_(0), m.m_128772_(1), m.m_128772_(2)); }
        if (tag.m_128425_("Rotation", 9)) { ListTag r = tag.m_128437_("Rotation", 5); m_146922_(r.m_128775_(0)); m_146926_(r.m_128775_(1)); }
        m_146867_();
        f_19789_ = tag.m_128457_("FallDistance");
        remainingFireTicks = tag.m_128448_("Fire");
        f_19861_ = tag.m_128471_("OnGround");
        invulnerable = tag.m_128471_("Invulnerable");
        if (tag.m_128403_("UUID")) f_19820_ = tag.m_128342_("UUID");
        if (tag.m_128441_("CustomName")) customName = Component.m_237113_(tag.m_128461_("CustomName"));
        silent = tag.m_128471_("Silent");
        noGravity = tag.m_128471_("NoGravity");
        glowing = tag.m_128471_("Glowing");
        if (tag.m_128425_("ForgeData", 10)) persistentData = tag.m_128469_("ForgeData").m_6426_();
        if (tag.m_128425_("Tags", 9)) { tags.clear(); ListTag list = tag.m_128437_("Tags", 8); for (int i = 0; i < list.size(); i++) tags.add(list.m_128778_(i)); }
        m_7378_(tag);
    }
    public void load(CompoundTag tag) { m_20258_(tag); }
    public void m_20361_(Entity other) { CompoundTag tag = other.m_20240_(new CompoundTag()); tag.m_128473_("Dimension"); m_20258_(tag); }
    public void restoreFrom(Entity other) { m_20361_(other); }

    @Override public boolean equals(Object o) { return o instanceof Entity e && e.id == id; }
    @Override public int hashCode() { return id; }
    @Override public String toString() { return getClass().getSimpleName() + "[" + m_7755_().getString() + ", id=" + id + ", x=" + x + ", y=" + y + ", z=" + z + "]"; }
}
