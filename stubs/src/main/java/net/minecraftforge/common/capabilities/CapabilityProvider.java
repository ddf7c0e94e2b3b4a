// Stand-in for the host (Forge): only what the mod calls.
package net.minecraftforge.common.capabilities;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.INBTSerializable;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;

public abstract class CapabilityProvider<B extends ICapabilityProvider> implements ICapabilityProvider {
    private final Class<B> baseClass;
    private final Map<ResourceLocation, ICapabilityProvider> caps = new LinkedHashMap<>();
    private final List<Runnable> invalidationListeners = new ArrayList<>();
    private boolean valid = true;

    protected CapabilityProvider(Class<B> baseClass) { this.baseClass = baseClass; }

    /**
     * isLazy is ignored in this stub; in Forge it postpones the work of gatherCapabilities until
     * capabilities are first used.
     */
    protected CapabilityProvider(Class<B> baseClass, boolean isLazy) { this(baseClass); }

    protected final void gatherCapabilities() { gatherCapabilities((ICapabilityProvider) null); }

    @SuppressWarnings("unchecked")
    protected final void gatherCapabilities(ICapabilityProvider parent) {
        AttachCapabilitiesEvent<B> event = new AttachCapabilitiesEvent<>(baseClass, (B) this);
        MinecraftForge.EVENT_BUS.post(event);
        caps.clear();
        if (parent != null) caps.put(new ResourceLocation("forge", "parent"), parent);
        caps.putAll(event.getCapabilities());
        invalidationListeners.clear();
        invalidationListeners.addAll(event.getListeners());
    }

    public Map<ResourceLocation, ICapabilityProvider> getCapabilityProviders() { return caps; }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        if (!valid) return LazyOptional.empty();
        for (ICapabilityProvider p : caps.values()) {
            LazyOptional<T> r = p.getCapability(cap, side);
            if (r != null && r.isPresent()) return r;
        }
        return LazyOptional.empty();
    }

    /**
     * Compares only the sets of keys; Forge compares the capabilities' serialized data.
     */
    public boolean areCapsCompatible(CapabilityProvider<B> other) { return caps.keySet().equals(other.caps.keySet()); }

    @SuppressWarnings("unchecked")
    protected final CompoundTag serializeCaps() {
        CompoundTag tag = new CompoundTag();
        caps.forEach((k, p) -> {
            if (p instanceof INBTSerializable<?> s) tag.m_128365_(k.toString(), ((INBTSerializable<Tag>) s).serializeNBT());
        });
        return tag;
    }

    @SuppressWarnings("unchecked")
    protected final void deserializeCaps(CompoundTag tag) {
        caps.forEach((k, p) -> {
            if (p instanceof INBTSerializable<?> s && tag.m_128441_(k.toString())) ((INBTSerializable<Tag>) s).deserializeNBT(tag.m_128423_(k.toString()));
        });
    }

    public void invalidateCaps() {
        valid = false;
        invalidationListeners.forEach(Runnable::run);
    }

    public void reviveCaps() { valid = true; }
}
