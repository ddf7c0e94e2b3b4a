/*
 * A persistent melee summon tied to one player's UUID that fights, follows its owner and treats
 * the owner's shadow summons as allies. Every 20 ticks the server checks AgitoRoster and discards
 * this entity unless it is still the recorded summon and the owner is online, alive and in the
 * same level. Each hit broadcasts event 61 or 62, which clients turn into attackStarted and
 * attackClip for attackAge.
 */
package com.obsadex.jujutsuslop.tenshadows;

import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

public final class AgitoEntity extends PathfinderMob {
    /**
     * Null means unowned: owner() returns null, the tick check is skipped and FollowOwner never
     * starts.
     */
    private UUID ownerId;
    /**
     * Starting at -1000 makes attackAge 50 seconds at tick 0, long past any clip, before the first
     * hit.
     */
    private int attackStarted = -1000;
    private String attackClip = "punch_right";

    public AgitoEntity(EntityType<? extends AgitoEntity> type, Level level) {
        super(type, level);
        // Persistence, together with the false far-away despawn answer, leaves removal to the
        // roster check, a dismiss or death.
        m_21530_();
        m_274367_(1.0F);
    }

    public static AttributeSupplier.Builder attributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 200.0D)
                .m_22268_(Attributes.f_22279_, 0.30D)
                .m_22268_(Attributes.f_22281_, 16.0D)
                .m_22268_(Attributes.f_22277_, 40.0D)
                .m_22268_(Attributes.f_22278_, 0.65D);
    }

    public void setOwner(ServerPlayer owner) {
        ownerId = owner.m_20148_();
    }

    public UUID ownerId() {
        return ownerId;
    }

    public ServerPlayer owner() {
        return ownerId == null || m_9236_().f_46443_ ? null : m_9236_()
                .m_7654_().m_6846_().m_11259_(ownerId);
    }

    @Override
    protected void m_8099_() {
        f_21345_.m_25352_(0, new FloatGoal(this));
        f_21345_.m_25352_(1, new MeleeAttackGoal(this, 1.15D, true));
        f_21345_.m_25352_(2, new FollowOwner());
        f_21345_.m_25352_(5, new LookAtPlayerGoal(this, Player.class, 8.0F));
        f_21345_.m_25352_(6, new RandomLookAroundGoal(this));
        f_21346_.m_25352_(1, new HurtByTargetGoal(this));
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Example: after a dismiss clears the roster entry, current(ownerId) is null, so at the
        // next multiple of 20 ticks the first condition holds and this entity discards itself.
        if (!m_9236_().f_46443_ && ownerId != null && f_19797_ % 20 == 0) {
            AgitoRoster roster = AgitoRoster.get(m_9236_().m_7654_());
            ServerPlayer ownerPlayer = owner();
            if (!m_20148_().equals(roster.current(ownerId))
                    || ownerPlayer == null
                    || !ownerPlayer.m_6084_()
                    || ownerPlayer.m_9236_() != m_9236_()) {
                // Clears the roster only while it still names this entity, so a stale duplicate
                // never erases its replacement's entry.
                if (m_20148_().equals(roster.current(ownerId))) {
                    roster.remove(ownerId);
                }
                m_146870_();
            }
        }
    }

    @Override public boolean m_6785_(double distance) { return false; }

    @Override
    public boolean m_7307_(Entity entity) {
        // Allied means the owner, or any Agito, Piercing Ox, Mahoraga or Tiger Funeral with the
        // same ownerId; otherwise the online owner's alliances, then the default rule, decide.
        if (ownerId != null && (ownerId.equals(entity.m_20148_())
                || entity instanceof AgitoEntity agito && ownerId.equals(agito.ownerId())
                || entity instanceof PiercingOxEntity piercingOx && ownerId.equals(piercingOx.ownerId())
                || entity instanceof MahoragaEntity mahoraga && ownerId.equals(mahoraga.ownerId())
                || entity instanceof TigerFuneralEntity tigerFuneral && ownerId.equals(tigerFuneral.ownerId()))) return true;
        ServerPlayer owner = owner();
        return owner != null && owner.m_7307_(entity) || super.m_7307_(entity);
    }

    @Override
    public boolean m_6779_(LivingEntity entity) {
        return !m_7307_(entity) && super.m_6779_(entity);
    }

    @Override
    public boolean m_7327_(Entity target) {
        // Never strikes allies; the server picks event 61 or 62 at random and broadcasts it before
        // the hit resolves.
        if (m_7307_(target)) return false;
        if (!m_9236_().f_46443_) {
            m_9236_().m_7605_(this, f_19796_.m_188499_() ? (byte)61 : (byte)62);
        }
        return super.m_7327_(target);
    }

    @Override
    public void m_7822_(byte id) {
        // Client side of events 61 and 62 stamps the tick and picks the matching clip; other ids
        // keep default handling.
        if (id == 61 || id == 62) {
            attackStarted = f_19797_;
            attackClip = id == 61 ? "punch_right" : "punch_left";
        } else {
            super.m_7822_(id);
        }
    }

    /**
     * Seconds since the last punch, smoothed by the partial tick: an event at tick 100 queried at
     * tick 105 with partial 0.5 gives 5.5 / 20 = 0.275.
     */
    public float attackAge(float partial) { return (f_19797_ - attackStarted + partial) / 20.0F; }

    public String attackClip() { return attackClip; }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        if (ownerId != null) tag.m_128362_("AgitoOwner", ownerId);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        ownerId = tag.m_128403_("AgitoOwner") ? tag.m_128342_("AgitoOwner") : null;
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    /**
     * Starts beyond 4.5 blocks (20.25 squared) and runs until within 3 blocks (9.0), so it does
     * not toggle at one distance; it yields whenever the mob has a target.
     */
    private final class FollowOwner extends Goal {
        private int refresh;
        FollowOwner() { m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK)); }
        @Override public boolean m_8036_() {
            ServerPlayer o = owner();
            return m_5448_() == null && o != null && o.m_9236_() == m_9236_()
                    && !o.m_5833_() && m_20280_(o) > 20.25D;
        }
        @Override public boolean m_8045_() {
            ServerPlayer o = owner();
            return m_5448_() == null && o != null && o.m_9236_() == m_9236_()
                    && !o.m_5833_() && m_20280_(o) > 9.0D;
        }
        @Override public void m_8056_() { refresh = 0; }
        @Override public void m_8041_() { m_21573_().m_26573_(); m_6858_(false); }
        @Override public void m_8037_() {
            ServerPlayer o = owner();
            if (o == null) return;
            m_21563_().m_24960_(o, 20.0F, 20.0F);
            // Looks every tick but repaths every 10; the 0 set by start becomes -1 here, so the
            // first tick repaths at once.
            if (--refresh > 0) return;
            refresh = 10;
            // Beyond 32 blocks (1024 squared) it teleports beside the owner when a clear spot
            // exists, else falls through to pathing.
            if (m_20280_(o) > 1024.0D) {
                Vec3 at = AgitoSummons.spawnPosition(o, AgitoEntity.this);
                if (at != null) { m_21573_().m_26573_(); m_6021_(at.f_82479_, at.f_82480_, at.f_82481_); return; }
            }
            // Sprints beyond 12 blocks (144 squared); the speed then reads the flag just set, 1.65
            // when sprinting, else 1.15.
            m_6858_(m_20280_(o) > 144.0D);
            m_21573_().m_5624_(o, m_20142_() ? 1.65D : 1.15D);
        }
    }
}
