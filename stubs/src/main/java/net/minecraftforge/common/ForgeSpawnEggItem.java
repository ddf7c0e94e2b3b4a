// Stand-in for the host (Forge): only what the mod calls.
package net.minecraftforge.common;

import java.util.function.Supplier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;

public class ForgeSpawnEggItem extends Item {
    private final Supplier<? extends EntityType<? extends Mob>> typeSupplier;
    private final int backgroundColor, highlightColor;

    public ForgeSpawnEggItem(Supplier<? extends EntityType<? extends Mob>> type, int backgroundColor, int highlightColor, Item.Properties props) {
        super(props);
        this.typeSupplier = type;
        this.backgroundColor = backgroundColor;
        this.highlightColor = highlightColor;
    }

    public EntityType<?> getType(net.minecraft.nbt.CompoundTag tag) { return typeSupplier.get(); }

    /** Used on a block: spawns its entity type on the clicked face, as the host's spawn egg does. */
    @Override
    public net.minecraft.world.InteractionResult m_6225_(net.minecraft.world.item.context.UseOnContext ctx) {
        if (!(ctx.m_43725_() instanceof net.minecraft.server.level.ServerLevel level)) return net.minecraft.world.InteractionResult.SUCCESS;
        // Always steps out by the clicked face; the host's egg spawns in the clicked block itself
        // when it has no collision shape and retypes a clicked spawner.
        net.minecraft.core.BlockPos pos = ctx.m_8083_().m_121945_(ctx.m_43719_());
        if (getType(ctx.m_43722_().m_41783_()).m_262496_(level, pos, net.minecraft.world.entity.MobSpawnType.SPAWN_EGG) != null && !ctx.m_43723_().m_7500_()) ctx.m_43722_().m_41774_(1);
        return net.minecraft.world.InteractionResult.CONSUME;
    }

    public int getColor(int tintIndex) { return tintIndex == 0 ? backgroundColor : highlightColor; }
}
