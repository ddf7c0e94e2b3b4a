/*
 * Server-side companion mob tied to one player's UUID, which it follows and keeps checking against
 * the shared TigerRoster record. The owner id is set once through setOwner, saved under the
 * "TigerOwner" tag, and turned back into a ServerPlayer through owner() each time it is needed.
 * Every 20 ticks the tick override compares this entity's UUID with the roster's current entry for
 * the owner. It removes itself if it has been replaced, or if its owner is absent, fails m_6084_,
 * or is in another level. The FollowOwner goal walks toward the owner and teleports through
 * TigerSummons.spawnPosition when the gap grows too wide.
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
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

public final class TigerFuneralEntity extends PathfinderMob {
    /**
     * Null until setOwner runs or a load finds the tag; while null, the despawn check, the owner()
     * lookup and the extra ally rule all do nothing.
     */
    private UUID ownerId;

    public TigerFuneralEntity(EntityType<? extends TigerFuneralEntity> type, Level level) {
        super(type, level);
        m_21530_();
        m_274367_(1.0F);
    }

    public static AttributeSupplier.Builder attributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 100.0D)
                .m_22268_(Attributes.f_22279_, 0.30D)
                .m_22268_(Attributes.f_22277_, 40.0D)
                .m_22268_(Attributes.f_22278_, 0.50D);
    }

    public void setOwner(ServerPlayer owner) {
        ownerId = owner.m_20148_();
    }

    public UUID ownerId() {
        return ownerId;
    }

    public ServerPlayer owner() {
        // Returns null on the client side (f_46443_ true) as well as when there is no owner;
        // otherwise it looks the UUID up among the server's players, so an offline owner also
        // yields null.
        return ownerId == null || m_9236_().f_46443_
                ? null
                : m_9236_().m_7654_().m_6846_().m_11259_(ownerId);
    }

    @Override
    protected void m_8099_() {
        // Lower numbers take precedence when goals compete for the same flags, so following (2)
        // holds MOVE and LOOK ahead of the look-at goals (5 and 6).
        f_21345_.m_25352_(0, new FloatGoal(this));
        f_21345_.m_25352_(2, new FollowOwner());
        f_21345_.m_25352_(5, new LookAtPlayerGoal(this, Player.class, 8.0F));
        f_21345_.m_25352_(6, new RandomLookAroundGoal(this));
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Once a second, despawn if this is no longer the owner's active summon or the owner is gone
        if (!m_9236_().f_46443_ && ownerId != null && f_19797_ % 20 == 0) {
            TigerRoster roster = TigerRoster.get(m_9236_().m_7654_());
            ServerPlayer owner = owner();
            if (!m_20148_().equals(roster.current(ownerId)) || owner == null || !owner.m_6084_() || owner.m_9236_() != m_9236_()) {
                // Clears the roster entry only when it still points at this entity, so a stale
                // copy despawning does not erase a newer summon's record.
                if (m_20148_().equals(roster.current(ownerId)))
                    roster.remove(ownerId);
                m_146870_();
            }
        }
    }

    @Override
    public boolean m_6785_(double distance) {
        // Returns false for every distance argument.
        return false;
    }

    @Override
    public boolean m_7307_(Entity entity) {
        // Treats the owner as allied in addition to whatever the parent rule allows.
        return (ownerId != null && ownerId.equals(entity.m_20148_())) || super.m_7307_(entity);
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        if (ownerId != null) tag.m_128362_("TigerOwner", ownerId);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Reads back as null when the tag is absent, so an entity without an owner stays without
        // one after reload.
        ownerId = tag.m_128403_("TigerOwner") ? tag.m_128342_("TigerOwner") : null;
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        // Uses Forge's spawning packet so clients can construct this mod entity.
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    private final class FollowOwner extends Goal {
        /**
         * Countdown between path refreshes; it is zeroed at start so the first tick paths at once.
         */
        private int refresh;

        FollowOwner() {
            m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            ServerPlayer owner = owner();
            // Distances are squared: following starts beyond 4.5 blocks (20.25) but, per m_8045_,
            // continues until within 3 blocks (9.0), so the goal does not flicker on and off at a
            // single boundary.
            return owner != null && owner.m_9236_() == m_9236_() && !owner.m_5833_()
                    && m_20280_(owner) > 20.25D;
        }

        @Override
        public boolean m_8045_() {
            ServerPlayer owner = owner();
            return owner != null && owner.m_9236_() == m_9236_() && !owner.m_5833_()
                    && m_20280_(owner) > 9.0D;
        }

        @Override
        public void m_8056_() {
            refresh = 0;
        }

        @Override
        public void m_8041_() {
            // Stops any current path when the goal ends so the mob does not keep walking once
            // close enough.
            m_21573_().m_26573_();
        }

        @Override
        public void m_8037_() {
            ServerPlayer owner = owner();
            if (owner == null) return;
            m_21563_().m_24960_(owner, 20.0F, 20.0F);
            // The look target updates every tick, but path work runs only when the countdown
            // expires: from 0 it drops to -1 and runs, then resets to 10, giving one repath every
            // 10 ticks.
            if (--refresh > 0) return;
            refresh = 10;
            // Too far behind: teleport next to the owner instead of pathing
            if (m_20280_(owner) > 32.0D * 32.0D) {
                // When no clear spot is found, control falls through to ordinary pathing toward
                // the owner.
                Vec3 at = TigerSummons.spawnPosition(owner, TigerFuneralEntity.this);
                if (at != null) {
                    m_21573_().m_26573_();
                    m_6021_(at.f_82479_, at.f_82480_, at.f_82481_);
                    return;
                }
            }
            m_21573_().m_5624_(owner, 1.15D);
        }
    }
}
