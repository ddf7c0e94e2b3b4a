/*
 * A server-spawned entity that mirrors one domain's shell state to clients through synched entity
 * data. That data holds the owning instance and caster ids, a formation value clamped to 0–1,
 * failed and breached flags, and a unit breach direction. Server code calls initialize once after
 * creating the entity, then updateVisual and updateBreach as the domain changes; the getters read
 * the same synched values on either side. Each tick the entity zeroes its motion and rebuilds its
 * bounding box as a cube reaching SHELL_RADIUS from its position in every direction. m_7380_ and
 * m_7378_ write and read the same keys, and the breach direction is restored through updateBreach.
 */
package com.obsadex.jujutsuslop.domain;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

public final class DomainShellEntity extends Entity {

    /**
     * Each accessor gets its own slot in this entity's synched data, and m_8097_ has to define
     * every slot before it is read.
     */
    private static final EntityDataAccessor<Optional<UUID>> INSTANCE_ID =
            SynchedEntityData.m_135353_(DomainShellEntity.class, EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<Optional<UUID>> CASTER_ID =
            SynchedEntityData.m_135353_(DomainShellEntity.class, EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<Float> FORMATION =
            SynchedEntityData.m_135353_(DomainShellEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Boolean> FAILED =
            SynchedEntityData.m_135353_(DomainShellEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> BREACHED =
            SynchedEntityData.m_135353_(DomainShellEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Float> BREACH_X =
            SynchedEntityData.m_135353_(DomainShellEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> BREACH_Y =
            SynchedEntityData.m_135353_(DomainShellEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> BREACH_Z =
            SynchedEntityData.m_135353_(DomainShellEntity.class, EntityDataSerializers.f_135029_);

    public DomainShellEntity(EntityType<? extends DomainShellEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.m_20331_(true);
    }

    @Override
    protected void m_8097_() {
        f_19804_.m_135372_(INSTANCE_ID, Optional.empty());
        f_19804_.m_135372_(CASTER_ID, Optional.empty());
        f_19804_.m_135372_(FORMATION, 0.0F);
        f_19804_.m_135372_(FAILED, false);
        f_19804_.m_135372_(BREACHED, false);
        f_19804_.m_135372_(BREACH_X, 0.0F);
        f_19804_.m_135372_(BREACH_Y, 0.0F);
        // Z defaults to 1, so breachNormal returns the unit vector (0, 0, 1) before any breach
        // direction is set.
        f_19804_.m_135372_(BREACH_Z, 1.0F);
    }

    /**
     * Until this runs, both ids are empty and m_7380_ writes neither key.
     */
    public void initialize(UUID instanceId, UUID casterId) {
        f_19804_.m_135381_(INSTANCE_ID, Optional.of(instanceId));
        f_19804_.m_135381_(CASTER_ID, Optional.of(casterId));
    }

    public Optional<UUID> instanceId() {
        return f_19804_.m_135370_(INSTANCE_ID);
    }

    public Optional<UUID> casterId() {
        return f_19804_.m_135370_(CASTER_ID);
    }

    public float formation() {
        return f_19804_.m_135370_(FORMATION);
    }

    public boolean failed() {
        return f_19804_.m_135370_(FAILED);
    }

    public boolean breached() {
        return f_19804_.m_135370_(BREACHED);
    }

    public Vec3 breachNormal() {
        return new Vec3(f_19804_.m_135370_(BREACH_X), f_19804_.m_135370_(BREACH_Y), f_19804_.m_135370_(BREACH_Z));
    }

    public void updateVisual(float formation, boolean failed) {
        // The value is clamped to 0–1, so 1.3 is stored as 1.0 and -0.2 as 0.0.
        f_19804_.m_135381_(FORMATION, Math.max(0.0F, Math.min(1.0F, formation)));
        f_19804_.m_135381_(FAILED, failed);
    }

    public void updateBreach(boolean breached, Vec3 normal) {
        f_19804_.m_135381_(BREACHED, breached);
        // A null or near-zero normal (squared length at most 1e-8) leaves the previous direction
        // in place while the flag still updates. Any other normal is normalized, so (3, 0, 4)
        // becomes (0.6, 0, 0.8).
        if (normal != null && normal.m_82556_() > 1.0E-8D) {
            Vec3 unit = normal.m_82541_();
            f_19804_.m_135381_(BREACH_X, (float) unit.f_82479_);
            f_19804_.m_135381_(BREACH_Y, (float) unit.f_82480_);
            f_19804_.m_135381_(BREACH_Z, (float) unit.f_82481_);
        }
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Motion is cleared every tick so the shell stays where it was placed.
        m_20334_(0.0D, 0.0D, 0.0D);
        double r = DomainGeometry.SHELL_RADIUS;
        // The box is rebuilt from the current position every tick; with SHELL_RADIUS r, each side
        // spans 2r.
        m_20011_(new AABB(
                m_20185_() - r,
                m_20186_() - r,
                m_20189_() - r,
                m_20185_() + r,
                m_20186_() + r,
                m_20189_() + r
        ));
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        // Ids are set only when the tag holds them, so a shell saved before initialize reloads
        // with empty ids.
        if (tag.m_128403_("InstanceId")) {
            f_19804_.m_135381_(INSTANCE_ID, Optional.of(tag.m_128342_("InstanceId")));
        }
        if (tag.m_128403_("CasterId")) {
            f_19804_.m_135381_(CASTER_ID, Optional.of(tag.m_128342_("CasterId")));
        }
        // Formation is read back without clamping, and a missing key reads as 0.
        f_19804_.m_135381_(FORMATION, tag.m_128457_("Formation"));
        f_19804_.m_135381_(FAILED, tag.m_128471_("Failed"));
        // Because loading goes through updateBreach, a stored (0, 0, 0) direction keeps the
        // default (0, 0, 1) instead of becoming a zero vector.
        updateBreach(
                tag.m_128471_("Breached"),
                new Vec3(tag.m_128457_("BreachX"), tag.m_128457_("BreachY"), tag.m_128457_("BreachZ"))
        );
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        instanceId().ifPresent(id -> tag.m_128362_("InstanceId", id));
        casterId().ifPresent(id -> tag.m_128362_("CasterId", id));
        tag.m_128350_("Formation", formation());
        tag.m_128379_("Failed", failed());
        tag.m_128379_("Breached", breached());
        tag.m_128350_("BreachX", f_19804_.m_135370_(BREACH_X));
        tag.m_128350_("BreachY", f_19804_.m_135370_(BREACH_Y));
        tag.m_128350_("BreachZ", f_19804_.m_135370_(BREACH_Z));
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        // Forge's helper builds the spawn packet for this modded entity type.
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    @Override
    public boolean m_6087_() {
        return false;
    }

    @Override
    public boolean m_6097_() {
        return false;
    }

    @Override
    public boolean m_6783_(double distance) {
        // The argument is compared with 512 squared, so it is treated as a squared distance, and
        // the method returns true within 512 blocks.
        return distance < 512.0D * 512.0D;
    }
}
