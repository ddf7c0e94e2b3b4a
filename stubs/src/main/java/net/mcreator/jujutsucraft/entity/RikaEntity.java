// Stand-in for the host (the base mod): only what the mod calls.
package net.mcreator.jujutsucraft.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.Level;
import software.bernie.geckolib.animatable.GeoEntity;

public class RikaEntity extends TamableAnimal implements GeoEntity {
    public String animationprocedure = "empty";
    private String texture = "rika";

    public RikaEntity(EntityType<RikaEntity> type, Level world) {
        super(type, world);
    }

    /**
     * Sets plain fields here; the base mod writes synced entity data instead.
     */
    public void setAnimation(String animation) { this.animationprocedure = animation; }

    public String getSyncedAnimation() { return animationprocedure; }

    public void setTexture(String texture) { this.texture = texture; }

    public String getTexture() { return texture; }
}
