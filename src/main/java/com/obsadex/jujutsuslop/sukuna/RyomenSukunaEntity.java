/*
 * Defines a hostile Monster with fixed base stats, a chase-and-melee AI and Forge's spawn packet.
 * SukunaRegistration finishes and registers its static attribute builder when the mod bus fires
 * EntityAttributeCreationEvent. The goal setup runs from the overridden Monster hook, and the
 * spawn packet lets clients create the entity when the server spawns it.
 */
package com.obsadex.jujutsuslop.sukuna;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkHooks;

public final class RyomenSukunaEntity extends Monster {
    public static final float MODEL_SCALE = 1.05F;

    public RyomenSukunaEntity(EntityType<? extends RyomenSukunaEntity> type, Level level) {
        super(type, level);
        this.f_21364_ = 500;
        this.m_274367_(0.6F);
    }

    /**
     * Starts from Monster's base builder and overrides seven attributes. Only SukunaRegistration
     * finishes this builder, so any new attribute must be added here before that event runs.
     */
    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 900.0D)
                .m_22268_(Attributes.f_22279_, 0.30D)
                .m_22268_(Attributes.f_22284_, 30.0D)
                .m_22268_(Attributes.f_22281_, 7.0D)
                .m_22268_(Attributes.f_22277_, 24.0D)
                .m_22268_(Attributes.f_22278_, 0.5D)
                .m_22268_(Attributes.f_22282_, 0.5D);
    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        // Speed multiplier is 1.2, and true keeps the chase going even after the target leaves
        // sight.
        this.f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.2D, true));
        this.f_21345_.m_25352_(5, new WaterAvoidingRandomStrollGoal(this, 0.75D));
        this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 10.0F));
        this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        // Passing true means players are picked as targets only when visible, while
        // HurtByTargetGoal retaliates against whatever hurt it.
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        // Forge builds the spawn packet so the client can construct this modded entity type.
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
