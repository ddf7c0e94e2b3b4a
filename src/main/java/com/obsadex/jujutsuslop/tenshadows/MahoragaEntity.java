/*
 * A persistent melee summon tied to one player, tougher than Agito with armour and attack
 * knockback, that attacks, follows its owner and treats the owner's shadow summons as allies.
 * Every 20 ticks on the server it compares itself with MahoragaRoster and discards itself unless
 * it is the recorded summon and its owner is online, alive and in the same level. FollowOwner
 * walks toward the owner at a fixed speed and teleports via MahoragaSummons.spawnPosition when far
 * away.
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

public final class MahoragaEntity extends PathfinderMob {
    /**
     * Null means unowned: owner() returns null, the roster check is skipped and FollowOwner never
     * starts.
     */
    private UUID ownerId;

    public MahoragaEntity(EntityType<? extends MahoragaEntity> type, Level level) {
        super(type, level);
        // Persistent and never despawned by distance, so removal is left to the roster check, a
        // dismiss or death; step height 1 climbs full blocks.
        m_21530_();
        m_274367_(1.0F);
    }

    public static AttributeSupplier.Builder attributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 400.0D)
                .m_22268_(Attributes.f_22279_, 0.30D)
                .m_22268_(Attributes.f_22277_, 40.0D)
                .m_22268_(Attributes.f_22278_, 1.0D)
                .m_22268_(Attributes.f_22281_, 20.0D)
                .m_22268_(Attributes.f_22282_, 2.0D)
                .m_22268_(Attributes.f_22284_, 2.0D);
    }

    public void setOwner(ServerPlayer owner) { ownerId = owner.m_20148_(); }

    public UUID ownerId() { return ownerId; }

    public ServerPlayer owner() {
        // Resolves only on the server and only while the owner is connected.
        return ownerId == null || m_9236_().f_46443_ ? null : m_9236_()
                .m_7654_().m_6846_().m_11259_(ownerId);
    }

    @Override
    protected void m_8099_() {
        f_21345_.m_25352_(0, new FloatGoal(this));
        f_21345_.m_25352_(1, new MeleeAttackGoal(this, 1.15D, true));
        f_21345_.m_25352_(2, new FollowOwner());
        f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        f_21345_.m_25352_(5, new LookAtPlayerGoal(this, Player.class, 8.0F));
        f_21345_.m_25352_(6, new RandomLookAroundGoal(this));
    }

    @Override public boolean m_6785_(double distance) { return false; }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Example: once the roster names another summon, current(ownerId) differs from this UUID,
        // so at the next multiple of 20 ticks this one is discarded and the entry stays with the
        // newer summon.
        if (!m_9236_().f_46443_ && ownerId != null && f_19797_ % 20 == 0) {
            MahoragaRoster roster = MahoragaRoster.get(m_9236_().m_7654_());
            ServerPlayer ownerPlayer = owner();
            if (!m_20148_().equals(roster.current(ownerId))
                    || ownerPlayer == null
                    || !ownerPlayer.m_6084_()
                    || ownerPlayer.m_9236_() != m_9236_()) {
                // Guards the remove so a stale duplicate never erases its replacement's entry.
                if (m_20148_().equals(roster.current(ownerId))) {
                    roster.remove(ownerId);
                }
                m_146870_();
            }
        }
    }

    @Override
    public boolean m_7307_(Entity entity) {
        // Allied when the entity is the owner or any Mahoraga, Piercing Ox, Agito or Tiger Funeral
        // with the same ownerId; otherwise the online owner's alliances, then the default rule,
        // decide.
        if (ownerId != null && (
                ownerId.equals(entity.m_20148_())
                || entity instanceof MahoragaEntity mahoraga && ownerId.equals(mahoraga.ownerId())
                || entity instanceof PiercingOxEntity piercingOx && ownerId.equals(piercingOx.ownerId())
                || entity instanceof AgitoEntity agito && ownerId.equals(agito.ownerId())
                || entity instanceof TigerFuneralEntity tiger && ownerId.equals(tiger.ownerId()))) {
            return true;
        }
        ServerPlayer owner = owner();
        return owner != null && owner.m_7307_(entity) || super.m_7307_(entity);
    }

    @Override
    public boolean m_6779_(LivingEntity entity) {
        return !m_7307_(entity) && super.m_6779_(entity);
    }

    @Override
    public boolean m_7327_(Entity entity) {
        // Refuses to hit allies; unlike Agito, no animation event is broadcast.
        return !m_7307_(entity) && super.m_7327_(entity);
    }

    @Override public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        if (ownerId != null) tag.m_128362_("MahoragaOwner", ownerId);
    }

    @Override public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // A missing MahoragaOwner key leaves the entity unowned.
        ownerId = tag.m_128403_("MahoragaOwner") ? tag.m_128342_("MahoragaOwner") : null;
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    /**
     * Starts past 4.5 blocks (20.25 squared), keeps running until within 3 blocks (9.0), and
     * yields while the mob has a target.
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
        @Override public void m_8041_() { m_21573_().m_26573_(); }
        @Override public void m_8037_() {
            ServerPlayer o = owner();
            if (o == null) return;
            m_21563_().m_24960_(o, 20.0F, 20.0F);
            // Repaths every 10 ticks; the 0 set by start becomes -1 here, so the first tick
            // repaths at once.
            if (--refresh > 0) return;
            refresh = 10;
            // Past 32 blocks (1024 squared) it teleports to a clear spot beside the owner when one
            // exists, else paths normally.
            if (m_20280_(o) > 1024.0D) {
                Vec3 at = MahoragaSummons.spawnPosition(o, MahoragaEntity.this);
                if (at != null) { m_21573_().m_26573_(); m_6021_(at.f_82479_, at.f_82480_, at.f_82481_); return; }
            }
            // Always walks at 1.15, with no sprinting.
            m_21573_().m_5624_(o, 1.15D);
        }
    }
}
