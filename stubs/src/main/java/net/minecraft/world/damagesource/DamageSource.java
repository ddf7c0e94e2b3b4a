// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class DamageSource {
    private final Holder<DamageType> type;
    private final Entity causingEntity, directEntity;
    private final Vec3 damageSourcePosition;
    public DamageSource(Holder<DamageType> type, Entity direct, Entity causing, Vec3 pos) { this.type = type; this.directEntity = direct; this.causingEntity = causing; this.damageSourcePosition = pos; }
    public DamageSource(Holder<DamageType> type, Entity direct, Entity causing) { this(type, direct, causing, null); }
    public DamageSource(Holder<DamageType> type, Vec3 pos) { this(type, null, null, pos); }
    public DamageSource(Holder<DamageType> type, Entity entity) { this(type, entity, entity); }
    public DamageSource(Holder<DamageType> type) { this(type, null, null, null); }
    public Holder<DamageType> m_269150_() { return type; }
    public DamageType m_269415_() { return type.m_203334_(); }
    public String m_19385_() { return m_269415_().f_268677_(); }
    public String getMsgId() { return m_19385_(); }
    public Entity m_7639_() { return causingEntity; }
    public Entity getEntity() { return causingEntity; }
    public Entity m_7640_() { return directEntity; }
    public Entity getDirectEntity() { return directEntity; }
    public Vec3 m_7270_() { return damageSourcePosition != null ? damageSourcePosition : directEntity != null ? directEntity.m_20182_() : null; }
    public boolean m_269533_(TagKey<DamageType> tag) { return type.m_203656_(tag); }
    public boolean m_276093_(ResourceKey<DamageType> key) { return type.m_203565_(key); }
    public boolean is(ResourceKey<DamageType> key) { return m_276093_(key); }
    public boolean m_7986_() { return causingEntity != directEntity; }
    @Override public String toString() { return "DamageSource (" + m_19385_() + ")"; }
}
