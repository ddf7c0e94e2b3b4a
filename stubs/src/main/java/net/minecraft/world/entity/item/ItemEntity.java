// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.entity.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.ForgeEventFactory;

public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.f_41583_;
    private int age, pickupDelay;
    public final float f_31983_ = (float) (Math.random() * Math.PI * 2.0);
    public float bobOffs = f_31983_;
    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) { super(type, level); }
    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) { this(EntityType.f_20461_, level); m_6034_(x, y, z); item = stack; }
    public ItemStack m_32055_() { return item; }
    public ItemStack getItem() { return item; }
    public void m_32045_(ItemStack stack) { item = stack; }
    private java.util.UUID target;
    public void m_266426_(java.util.UUID id) { target = id; }
    public java.util.UUID m_32057_() { return target; }
    public int m_32059_() { return age; }
    public void m_32060_() { pickupDelay = 10; }
    public void m_32010_(int ticks) { pickupDelay = ticks; }
    public void m_32061_() { pickupDelay = 0; }
    /**
     * Only counts age and delay; Minecraft's item entity also moves, merges with nearby stacks and
     * despawns after 6000 ticks.
     */
    @Override public void m_8119_() { super.m_8119_(); age++; if (pickupDelay > 0) pickupDelay--; }
    /** playerTouch: on the server, past its pickup delay, Forge's pickup event first; then what the player's inventory takes (all of it with ALLOW); gone once all is taken. */
    public void m_6123_(Player player) {
        if (f_19853_.m_5776_() || pickupDelay > 0) return;
        int count = item.m_41613_();
        int hook = ForgeEventFactory.onItemPickup(this, player);
        if (hook < 0) return;
        ItemStack copy = item.m_41777_();
        if ((target == null || target.equals(player.m_20148_())) && (hook == 1 || count <= 0 || player.m_150109_().m_36054_(item))) {
            copy.m_41764_(copy.m_41613_() - item.m_41613_());
            ForgeEventFactory.firePlayerItemPickupEvent(player, this, copy);
            if (item.m_41619_()) { m_146870_(); item.m_41764_(count); }
        }
    }
    /**
     * Only the age is kept; Minecraft also saves the stack, pickup delay and owner.
     */
    @Override protected void m_7378_(CompoundTag tag) { age = tag.m_128451_("Age"); }
    @Override protected void m_7380_(CompoundTag tag) { tag.m_128405_("Age", age); }
}
