// Stand-in for the host (the base mod): only what the mod calls.
package net.mcreator.jujutsucraft.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.Level;

public class GarudaEntity extends TamableAnimal {

    public GarudaEntity(EntityType<GarudaEntity> type, Level world) {
        super(type, world);
    }
}
