// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.world.level.Level;

/**
 * Keeps the tame flag and owner id in plain fields, not in Minecraft's synced entity data.
 */
public abstract class TamableAnimal extends PathfinderMob implements OwnableEntity {
    private UUID owner;
    private boolean tame;
    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) { super(type, level); }
    public boolean m_21824_() { return tame; }
    public boolean isTame() { return tame; }
    public void m_7105_(boolean v) { tame = v; }
    public UUID m_21805_() { return owner; }
    public UUID getOwnerUUID() { return owner; }
    public void m_21816_(UUID id) { owner = id; }
    @Override public LivingEntity m_269323_() { return owner == null || f_19853_ == null ? null : f_19853_.m_46003_(owner); }
    public LivingEntity getOwner() { return m_269323_(); }
}
