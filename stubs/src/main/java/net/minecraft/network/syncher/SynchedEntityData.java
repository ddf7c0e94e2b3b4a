// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.world.entity.Entity;

public class SynchedEntityData {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();
    private final Entity entity;
    private final Map<Integer, Object> values = new HashMap<>();
    private boolean dirty;
    public SynchedEntityData(Entity entity) { this.entity = entity; }
    /**
     * Owner is ignored and one global counter gives ids; the real one numbers them per entity
     * class, capped at 254.
     */
    public static <T> EntityDataAccessor<T> m_135353_(Class<? extends Entity> owner, EntityDataSerializer<T> serializer) { return new EntityDataAccessor<>(NEXT_ID.getAndIncrement(), serializer); }
    public static <T> EntityDataAccessor<T> defineId(Class<? extends Entity> owner, EntityDataSerializer<T> serializer) { return m_135353_(owner, serializer); }
    public <T> void m_135372_(EntityDataAccessor<T> key, T value) { if (values.containsKey(key.m_135015_())) throw new IllegalArgumentException("Duplicate id value for " + key.m_135015_() + "!"); values.put(key.m_135015_(), value); }
    public <T> void define(EntityDataAccessor<T> key, T value) { m_135372_(key, value); }
    @SuppressWarnings("unchecked")
    public <T> T m_135370_(EntityDataAccessor<T> key) { if (!values.containsKey(key.m_135015_())) throw new IllegalArgumentException("Could not find key " + key + " for entity of type " + entity.getClass()); return (T) values.get(key.m_135015_()); }
    public <T> T get(EntityDataAccessor<T> key) { return m_135370_(key); }
    public <T> void m_276349_(EntityDataAccessor<T> key, T value, boolean force) { Object old = m_135370_(key); if (force || !java.util.Objects.equals(old, value)) { values.put(key.m_135015_(), value); dirty = true; } }
    public <T> void m_135381_(EntityDataAccessor<T> key, T value) { m_276349_(key, value, false); }
    public <T> void set(EntityDataAccessor<T> key, T value) { m_135381_(key, value); }
    /**
     * Never cleared here; the real flag resets when changes are packed.
     */
    public boolean m_135352_() { return dirty; }
    public boolean m_135388_() { return values.isEmpty(); }
}
