// Stand-in for the host (the base mod): only what the mod calls.
package net.mcreator.jujutsucraft.entity;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class FlameArrowEntity extends Monster {
    public static final EntityDataAccessor<Boolean> DATA_sync2 = SynchedEntityData.m_135353_(FlameArrowEntity.class, EntityDataSerializers.f_135035_);

    public FlameArrowEntity(EntityType<FlameArrowEntity> type, Level world) {
        super(type, world);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(DATA_sync2, false);
    }
}
