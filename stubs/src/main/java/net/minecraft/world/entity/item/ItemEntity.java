// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.entity.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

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
    public void m_32060_() { pickupDelay = 0; }
    public void m_32010_(int ticks) { pickupDelay = ticks; }
    public void m_32061_() { pickupDelay = 10; }
    @Override public void m_8119_() { super.m_8119_(); age++; if (pickupDelay > 0) pickupDelay--; }
    @Override protected void m_7378_(CompoundTag tag) { age = tag.m_128451_("Age"); }
    @Override protected void m_7380_(CompoundTag tag) { tag.m_128405_("Age", age); }
}
