/*
 * Gives EntityProjectionSorceryEntity three synchronized entries (owner id, hidden-frame flag and
 * hologram setting) and exposes them through ProjectionOwner. The accessors are created once, when
 * the first instance defines its data, and each instance then gets starting values. At the start
 * of each m_6075_ call where m_9236_().f_46443_ is false, the entries are refreshed from
 * persistent data and from the owner's ProjectionSettings. ProjectionRenderMixin reads them to
 * hide or ghost the frame.
 */
package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.projection.ProjectionOwner;
import com.obsadex.jujutsuslop.projection.ProjectionSettings;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Synchronizes the projection owner, hidden-frame flag and hologram setting. */
@Mixin(targets = "net.mcreator.jujutsucraft.entity.EntityProjectionSorceryEntity", remap = false)
public abstract class ProjectionOwnerMixin implements ProjectionOwner {

    /**
     * Static and shared by every instance. All three are assigned together on first definition and
     * stay null until then.
     */
    @Unique
    private static EntityDataAccessor<Optional<UUID>> jslop$owner;

    @Unique
    private static EntityDataAccessor<Boolean> jslop$hiddenFrame;

    @Unique
    private static EntityDataAccessor<Boolean> jslop$hologram;

    @Shadow
    public abstract void setTexture(String texture);

    @Inject(method = "m_8097_", at = @At("TAIL"), remap = false)
    private void jslop$defineOwner(CallbackInfo ci) {
        Entity self = (Entity) (Object) this;
        // The lock and the null check register the three accessors once, against the class of the
        // first instance to define its data.
        synchronized (ProjectionOwner.class) {
            if (jslop$owner == null) {
                jslop$owner = SynchedEntityData.m_135353_(self.getClass(), EntityDataSerializers.f_135041_);
                jslop$hologram = SynchedEntityData.m_135353_(self.getClass(), EntityDataSerializers.f_135035_);
                jslop$hiddenFrame = SynchedEntityData.m_135353_(self.getClass(), EntityDataSerializers.f_135035_);
            }
        }
        // Starting values are no owner, frame shown, and hologram on.
        self.m_20088_().m_135372_(jslop$owner, Optional.empty());
        self.m_20088_().m_135372_(jslop$hiddenFrame, false);
        self.m_20088_().m_135372_(jslop$hologram, true);
    }

    @Inject(method = "m_6075_", at = @At("HEAD"), remap = false)
    private void jslop$syncOwner(CallbackInfo ci) {
        Entity self = (Entity) (Object) this;
        if (self.m_9236_().f_46443_) {
            return;
        }
        // Either flag forces the entity_projection_sorcery texture and calls m_6842_(false) on
        // every pass while it is set.
        if (self.getPersistentData().m_128471_("jslop_alternate_frame")
            || self.getPersistentData().m_128471_("jslop_projection_burst")) {
            setTexture("entity_projection_sorcery");
            self.m_6842_(false);
        }

        // The frame is hidden only when it is an alternate frame that is neither leader nor trail.
        // For example, an alternate frame that is also the leader stays visible.
        self.m_20088_().m_135381_(
            jslop$hiddenFrame,
            self.getPersistentData().m_128471_("jslop_alternate_frame")
                && !self.getPersistentData().m_128471_("jslop_projection_leader")
                && !self.getPersistentData().m_128471_("jslop_projection_trail")
        );

        String uuid = self.getPersistentData().m_128461_("OWNER_UUID");
        // When OWNER_UUID is empty, the owner and hologram entries keep their previous values.
        if (uuid.isEmpty()) {
            return;
        }

        try {
            UUID owner = UUID.fromString(uuid);
            // A malformed id is swallowed by the catch below. An owner that m_46003_ cannot find
            // leaves both entries unchanged.
            if (self.m_9236_().m_46003_(owner) != null) {
                self.m_20088_().m_135381_(jslop$owner, Optional.of(owner));
                self.m_20088_().m_135381_(jslop$hologram, ProjectionSettings.hologram(self.m_9236_().m_46003_(owner)));
            }
        } catch (IllegalArgumentException ignored) {
        }
    }

    @Override
    public boolean jslop$hologram() {
        return ((Entity) (Object) this).m_20088_().m_135370_(jslop$hologram);
    }

    @Override
    public Optional<UUID> jslop$projectionOwner() {
        return ((Entity) (Object) this).m_20088_().m_135370_(jslop$owner);
    }

    @Override
    public boolean jslop$hiddenAlternateFrame() {
        return ((Entity) (Object) this).m_20088_().m_135370_(jslop$hiddenFrame);
    }

    @Override
    public void jslop$setHiddenAlternateFrame(boolean hidden) {
        ((Entity) (Object) this).m_20088_().m_135381_(jslop$hiddenFrame, hidden);
    }
}
