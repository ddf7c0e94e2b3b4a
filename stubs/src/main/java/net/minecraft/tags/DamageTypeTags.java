// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

public final class DamageTypeTags {
    private DamageTypeTags() {}
    private static TagKey<DamageType> tag(String name) { return TagKey.m_203882_(Registries.DAMAGE_TYPE, new ResourceLocation(name)); }
    public static final TagKey<DamageType> f_268415_ = tag("bypasses_armor");
    public static final TagKey<DamageType> f_268524_ = tag("is_explosion");
    public static final TagKey<DamageType> f_268549_ = tag("is_projectile");
    public static final TagKey<DamageType> f_268738_ = tag("bypasses_invulnerability");
}
