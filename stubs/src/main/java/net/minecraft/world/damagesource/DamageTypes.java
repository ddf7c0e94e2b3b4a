// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.damagesource;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface DamageTypes {
    ResourceKey<DamageType> f_268612_ = key("fall");
    ResourceKey<DamageType> GENERIC = key("generic"), GENERIC_KILL = key("generic_kill"), FELL_OUT_OF_WORLD = key("out_of_world"), PLAYER_ATTACK = key("player_attack"), MOB_ATTACK = key("mob_attack"), MAGIC = key("magic"), FALL = f_268612_;
    private static ResourceKey<DamageType> key(String id) { return ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("minecraft", id)); }
}
