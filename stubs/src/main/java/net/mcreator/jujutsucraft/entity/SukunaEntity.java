// Stand-in for the host (the base mod): only what the mod calls.
package net.mcreator.jujutsucraft.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class SukunaEntity extends Monster {

    public SukunaEntity(EntityType<SukunaEntity> type, Level world) {
        super(type, world);
    }
}
