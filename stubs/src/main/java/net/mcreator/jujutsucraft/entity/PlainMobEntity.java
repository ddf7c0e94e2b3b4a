// Stand-in for the host (the base mod): its mobs the mod names only by id, each a plain monster of one class.
package net.mcreator.jujutsucraft.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class PlainMobEntity extends Monster {

    public PlainMobEntity(EntityType<PlainMobEntity> type, Level world) {
        super(type, world);
    }
}
