// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    public DamageSources() {}
    /**
     * Ignores the access; every instance shares the one static registry.
     */
    public DamageSources(net.minecraft.core.RegistryAccess access) {}
    // The host's damage types, each registered on first use; /kill and the void bypass invulnerability, as the vanilla tag says.
    private static final net.minecraft.core.MappedRegistry<DamageType> TYPES = new net.minecraft.core.MappedRegistry<>(net.minecraft.core.registries.Registries.DAMAGE_TYPE);
    static { TYPES.bindTag(net.minecraft.tags.DamageTypeTags.f_268738_, java.util.List.of(registered(DamageTypes.GENERIC_KILL), registered(DamageTypes.FELL_OUT_OF_WORLD))); }
    private static synchronized DamageType registered(ResourceKey<DamageType> key) {
        DamageType t = TYPES.m_6246_(key);
        // The message id is the key's path, so out_of_world gives out_of_world where Minecraft
        // uses outOfWorld, and exhaustion is 0.1 for every type.
        return t != null ? t : TYPES.register(key.m_135782_(), new DamageType(key.m_135782_().m_135815_(), 0.1F));
    }
    private static Holder<DamageType> type(ResourceKey<DamageType> key) { return TYPES.m_263177_(registered(key)); }
    public DamageSource m_269079_(ResourceKey<DamageType> key) { return new DamageSource(type(key)); }
    public DamageSource source(ResourceKey<DamageType> key) { return m_269079_(key); }
    public DamageSource m_268998_(ResourceKey<DamageType> key, Entity entity) { return new DamageSource(type(key), entity); }
    public DamageSource m_269104_(Entity direct, Entity causing) { return new DamageSource(type(DamageTypes.MAGIC), direct, causing); }
    public DamageSource m_269264_() { return m_269079_(DamageTypes.GENERIC); }
    public DamageSource m_287172_() { return m_269079_(DamageTypes.GENERIC_KILL); }
    public DamageSource m_269425_() { return m_269079_(DamageTypes.FELL_OUT_OF_WORLD); }
    public DamageSource m_269075_(Player player) { return m_268998_(DamageTypes.PLAYER_ATTACK, player); }
    public DamageSource m_269333_(LivingEntity mob) { return m_268998_(DamageTypes.MOB_ATTACK, mob); }
    public DamageSource m_19430_() { return m_269079_(DamageTypes.MAGIC); }
    public DamageSource m_269341_() { return m_269079_(DamageTypes.MAGIC); }
}
