// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.entity.projectile;

import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class Projectile extends Entity {
    private UUID ownerUUID;
    private Entity cachedOwner;
    protected Projectile(EntityType<? extends Projectile> type, Level level) { super(type, level); }
    public void m_5602_(Entity owner) { cachedOwner = owner; ownerUUID = owner == null ? null : owner.m_20148_(); }
    public void setOwner(Entity owner) { m_5602_(owner); }
    /**
     * Null after a load here; Minecraft's looks the owner up by its saved UUID.
     */
    public Entity m_19749_() { return cachedOwner; }
    public Entity getOwner() { return cachedOwner; }
    @Override protected void m_7380_(CompoundTag tag) { if (ownerUUID != null) tag.m_128362_("Owner", ownerUUID); }
    @Override protected void m_7378_(CompoundTag tag) { if (tag.m_128403_("Owner")) ownerUUID = tag.m_128342_("Owner"); }
}
