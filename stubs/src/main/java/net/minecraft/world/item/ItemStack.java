// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.item;

import java.util.Objects;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.ItemLike;

public final class ItemStack {
    public static final ItemStack f_41583_ = new ItemStack((Item) null);
    public static final ItemStack EMPTY = f_41583_;
    private final Item item;
    private int count;
    private CompoundTag tag;

    public ItemStack(ItemLike item) { this(item, 1); }
    public ItemStack(ItemLike item, int count) { this.item = item == null ? null : item.m_5456_(); this.count = count; }
    /**
     * The capability tag is ignored here; Forge's constructor uses it to set up the stack's
     * capabilities.
     */
    public ItemStack(ItemLike item, int count, CompoundTag caps) { this(item, count); }

    public static ItemStack m_41712_(CompoundTag tag) {
        ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_("id"));
        Item item = id == null ? null : BuiltInRegistries.ITEM.m_7745_(id);
        if (item == null) return f_41583_;
        ItemStack s = new ItemStack(item, tag.m_128445_("Count"));
        if (tag.m_128425_("tag", 10)) s.tag = tag.m_128469_("tag").m_6426_();
        return s;
    }
    public static ItemStack of(CompoundTag tag) { return m_41712_(tag); }
    public CompoundTag m_41739_(CompoundTag out) {
        ResourceLocation id = item == null ? null : BuiltInRegistries.ITEM.m_7981_(item);
        out.m_128359_("id", id == null ? "minecraft:air" : id.toString());
        out.m_128344_("Count", (byte) count);
        if (tag != null) out.m_128365_("tag", tag.m_6426_());
        return out;
    }
    public CompoundTag save(CompoundTag out) { return m_41739_(out); }

    public boolean m_41619_() { return this == f_41583_ || item == null || item == Items.f_41852_ || count <= 0; }
    public boolean isEmpty() { return m_41619_(); }
    public Item m_41720_() { return m_41619_() ? Items.f_41852_ : item; }
    public Item getItem() { return m_41720_(); }
    public int m_41613_() { return m_41619_() ? 0 : count; }
    public int getCount() { return m_41613_(); }
    public void m_41764_(int n) { if (this != f_41583_) count = n; }
    public void setCount(int n) { m_41764_(n); }
    public void m_41769_(int n) { m_41764_(count + n); }
    public void grow(int n) { m_41769_(n); }
    public void m_41774_(int n) { m_41769_(-n); }
    public void shrink(int n) { m_41774_(n); }
    public ItemStack m_41777_() { if (m_41619_()) return f_41583_; ItemStack s = new ItemStack(item, count); if (tag != null) s.tag = tag.m_6426_(); return s; }
    public ItemStack copy() { return m_41777_(); }
    public ItemStack m_255036_(int n) { ItemStack s = m_41777_(); s.m_41764_(n); return s; }
    public ItemStack m_41620_(int n) { int k = Math.min(n, m_41613_()); ItemStack s = m_255036_(k); m_41774_(k); return s; }
    public ItemStack split(int n) { return m_41620_(n); }
    public int m_41741_() { return m_41619_() ? 64 : item.m_41459_(); }
    public int getMaxStackSize() { return m_41741_(); }
    public boolean m_41753_() { return m_41741_() > 1; }
    public boolean m_150930_(Item i) { return m_41720_() == i; }
    public boolean is(Item i) { return m_150930_(i); }
    /**
     * Always false in this stub, unlike Minecraft, which checks whether the item is in the given
     * tag.
     */
    public boolean m_204117_(TagKey<Item> t) { return false; }
    public boolean m_41782_() { return !m_41619_() && tag != null && !tag.m_128456_(); }
    public boolean hasTag() { return m_41782_(); }
    public CompoundTag m_41783_() { return tag; }
    public CompoundTag getTag() { return tag; }
    public CompoundTag m_41784_() { if (tag == null) tag = new CompoundTag(); return tag; }
    public CompoundTag getOrCreateTag() { return m_41784_(); }
    public void m_41751_(CompoundTag t) { tag = t; }
    public void setTag(CompoundTag t) { m_41751_(t); }
    public CompoundTag m_41737_(String key) { return tag != null && tag.m_128425_(key, 10) ? tag.m_128469_(key) : null; }
    public CompoundTag m_41698_(String key) { CompoundTag t = m_41784_(); if (!t.m_128425_(key, 10)) t.m_128365_(key, new CompoundTag()); return t.m_128469_(key); }
    public void m_41749_(String key) { if (tag != null) tag.m_128473_(key); }
    public Component m_41786_() {
        CompoundTag d = m_41737_("display");
        if (d != null && d.m_128441_("Name")) {
            // The name is stored as JSON text, as the host stores it.
            Component name = Component.Serializer.m_130701_(d.m_128461_("Name"));
            if (name != null) return name;
        }
        return m_41720_().m_7626_(this);
    }
    public Component getHoverName() { return m_41786_(); }
    public ItemStack m_41714_(Component name) { if (name == null) { CompoundTag d = m_41737_("display"); if (d != null) d.m_128473_("Name"); } else m_41698_("display").m_128359_("Name", Component.Serializer.m_130703_(name)); return this; }
    public ItemStack setHoverName(Component name) { return m_41714_(name); }
    public boolean m_41788_() { CompoundTag d = m_41737_("display"); return d != null && d.m_128441_("Name"); }
    public boolean m_41790_() { return !m_41619_() && item.m_5812_(this); }
    public Rarity m_41791_() { return m_41619_() ? Rarity.COMMON : item.m_41460_(this); }
    public String m_41778_() { return m_41720_().m_5671_(this); }
    public int m_41776_() { return m_41619_() ? 0 : item.m_41462_(); }
    public int m_41773_() { return tag == null ? 0 : tag.m_128451_("Damage"); }
    public void m_41721_(int d) { m_41784_().m_128405_("Damage", Math.max(0, d)); }
    public boolean m_41763_() { return !m_41619_() && item.m_41465_(); }
    public static boolean m_41656_(ItemStack a, ItemStack b) { return a.m_41720_() == b.m_41720_(); }
    public static boolean isSameItem(ItemStack a, ItemStack b) { return m_41656_(a, b); }
    /**
     * Compares only item and tag here; Forge's version also requires the two stacks' capabilities
     * to be compatible.
     */
    public static boolean m_150942_(ItemStack a, ItemStack b) { return a.m_41720_() == b.m_41720_() && (a.m_41619_() && b.m_41619_() || Objects.equals(a.tag, b.tag)); }
    public static boolean isSameItemSameTags(ItemStack a, ItemStack b) { return m_150942_(a, b); }
    public static boolean m_41728_(ItemStack a, ItemStack b) { return a == b || a.m_41613_() == b.m_41613_() && m_150942_(a, b); }
    public static boolean matches(ItemStack a, ItemStack b) { return m_41728_(a, b); }
    @Override public String toString() { return m_41613_() + " " + m_41720_(); }
}
