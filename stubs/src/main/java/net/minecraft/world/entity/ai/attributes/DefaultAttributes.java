// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;

/**
 * Covers just two entity types, while Minecraft's table lists every vanilla living type.
 */
public class DefaultAttributes {
    public static final Map<EntityType<? extends LivingEntity>, AttributeSupplier> f_22294_ = new HashMap<>();
    public static AttributeSupplier m_22297_(EntityType<?> type) {
        if (f_22294_.isEmpty()) { f_22294_.put(EntityType.f_20532_, Player.m_36340_().m_22265_()); f_22294_.put(EntityType.f_20524_, Monster.m_33035_().m_22268_(Attributes.f_22279_, 0.25).m_22265_()); }
        return f_22294_.get(type);
    }
    public static boolean m_22301_(EntityType<?> type) { return m_22297_(type) != null; }
}
