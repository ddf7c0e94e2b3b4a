// Stand-in for the host (the base mod): only what the mod calls.
package net.mcreator.jujutsucraft.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class EntityProjectionSorceryEntity extends Monster {
    private String texture = "entityprojectionsorcery";

    public EntityProjectionSorceryEntity(EntityType<EntityProjectionSorceryEntity> type, Level world) {
        super(type, world);
    }

    @Override
    protected void m_8097_() { super.m_8097_(); }

    @Override
    public void m_6075_() { super.m_6075_(); }

    public void setTexture(String texture) { this.texture = texture; }

    public String getTexture() { return texture; }
}
