// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.level;

import java.util.*;
import java.util.function.BiConsumer;
import java.util.function.Function;
import net.minecraft.server.MinecraftServer;

public class GameRules {
    public enum Category { PLAYER, UPDATES, CHAT, SPAWNING, MISC, MOBS, DROPS }
    public static final class Key<T extends Value<T>> {
        final String id;
        final Category category;
        Key(String id, Category category) { this.id = id; this.category = category; }
        public String m_46328_() { return id; }
        public String getId() { return id; }
        public Category m_46332_() { return category; }
        @Override public String toString() { return id; }
    }
    public static class Type<T extends Value<T>> {
        final Function<Type<T>, T> constructor;
        Type(Function<Type<T>, T> constructor) { this.constructor = constructor; }
        public T m_46352_() { return constructor.apply(this); }
    }
    public abstract static class Value<T extends Value<T>> {
        protected final Type<T> f_46360_;
        protected Value(Type<T> type) { this.f_46360_ = type; }
        public abstract String m_5831_();
        public abstract void setFromString(String s, MinecraftServer server);
        public abstract int m_6855_();
        protected abstract T m_5590_();
        public abstract void m_5614_(T other, MinecraftServer server);
        @Override public String toString() { return m_5831_(); }
    }
    public static class BooleanValue extends Value<BooleanValue> {
        private boolean value;
        private final BiConsumer<MinecraftServer, BooleanValue> callback;
        BooleanValue(Type<BooleanValue> type, boolean value, BiConsumer<MinecraftServer, BooleanValue> callback) { super(type); this.value = value; this.callback = callback; }
        public static Type<BooleanValue> m_46252_(boolean v, BiConsumer<MinecraftServer, BooleanValue> callback) { return new Type<>(t -> new BooleanValue(t, v, callback)); }
        public static Type<BooleanValue> m_46250_(boolean v) { return m_46252_(v, (s, x) -> {}); }
        public static Type<BooleanValue> create(boolean v) { return m_46250_(v); }
        public boolean m_46223_() { return value; }
        public boolean get() { return value; }
        /**
         * Runs the callback even when server is null; Minecraft runs it only for a non-null
         * server.
         */
        public void m_46246_(boolean v, MinecraftServer server) { value = v; callback.accept(server, this); }
        public void set(boolean v, MinecraftServer server) { m_46246_(v, server); }
        @Override public String m_5831_() { return Boolean.toString(value); }
        @Override public void setFromString(String s, MinecraftServer server) { m_46246_(Boolean.parseBoolean(s), server); }
        @Override public int m_6855_() { return value ? 1 : 0; }
        @Override protected BooleanValue m_5590_() { return this; }
        @Override public void m_5614_(BooleanValue other, MinecraftServer server) { m_46246_(other.value, server); }
    }
    public static class IntegerValue extends Value<IntegerValue> {
        private int value;
        private final BiConsumer<MinecraftServer, IntegerValue> callback;
        IntegerValue(Type<IntegerValue> type, int value, BiConsumer<MinecraftServer, IntegerValue> callback) { super(type); this.value = value; this.callback = callback; }
        public static Type<IntegerValue> m_46294_(int v, BiConsumer<MinecraftServer, IntegerValue> callback) { return new Type<>(t -> new IntegerValue(t, v, callback)); }
        public static Type<IntegerValue> m_46312_(int v) { return m_46294_(v, (s, x) -> {}); }
        public static Type<IntegerValue> create(int v) { return m_46312_(v); }
        public int m_46288_() { return value; }
        public int get() { return value; }
        /**
         * As with booleans, the callback runs even for a null server, which Minecraft skips.
         */
        public void m_151489_(int v, MinecraftServer server) { value = v; callback.accept(server, this); }
        public void set(int v, MinecraftServer server) { m_151489_(v, server); }
        @Override public String m_5831_() { return Integer.toString(value); }
        @Override public void setFromString(String s, MinecraftServer server) { m_151489_(Integer.parseInt(s.trim()), server); }
        @Override public int m_6855_() { return value; }
        @Override protected IntegerValue m_5590_() { return this; }
        @Override public void m_5614_(IntegerValue other, MinecraftServer server) { m_151489_(other.value, server); }
    }

    private static final Map<Key<?>, Type<?>> GAME_RULE_TYPES = new LinkedHashMap<>();
    public static <T extends Value<T>> Key<T> m_46189_(String name, Category category, Type<T> type) {
        Key<T> key = new Key<>(name, category);
        if (GAME_RULE_TYPES.put(key, type) != null) throw new IllegalStateException("Duplicate game rule registration for " + name);
        return key;
    }
    public static <T extends Value<T>> Key<T> register(String name, Category category, Type<T> type) { return m_46189_(name, category, type); }
    public static final Key<BooleanValue> f_46131_ = m_46189_("doFireTick", Category.UPDATES, BooleanValue.m_46250_(true));
    public static final Key<BooleanValue> f_46132_ = m_46189_("mobGriefing", Category.MOBS, BooleanValue.m_46250_(true));
    public static final Key<BooleanValue> f_46133_ = m_46189_("keepInventory", Category.PLAYER, BooleanValue.m_46250_(false));
    public static final Key<BooleanValue> f_46134_ = m_46189_("doMobSpawning", Category.SPAWNING, BooleanValue.m_46250_(true));
    public static final Key<BooleanValue> f_46135_ = m_46189_("doMobLoot", Category.DROPS, BooleanValue.m_46250_(true));
    public static final Key<BooleanValue> f_46140_ = m_46189_("doDaylightCycle", Category.UPDATES, BooleanValue.m_46250_(true));
    public static final Key<BooleanValue> f_46142_ = m_46189_("showDeathMessages", Category.CHAT, BooleanValue.m_46250_(true));
    public static final Key<BooleanValue> RULE_DOFIRETICK = f_46131_, RULE_MOBGRIEFING = f_46132_, RULE_KEEPINVENTORY = f_46133_, RULE_DOMOBSPAWNING = f_46134_, RULE_DOMOBLOOT = f_46135_, RULE_DAYLIGHT = f_46140_;

    private final Map<Key<?>, Value<?>> rules = new LinkedHashMap<>();
    public GameRules() {}
    @SuppressWarnings("unchecked")
    public <T extends Value<T>> T m_46170_(Key<T> key) { return (T) rules.computeIfAbsent(key, k -> GAME_RULE_TYPES.get(k).m_46352_()); }
    public <T extends Value<T>> T getRule(Key<T> key) { return m_46170_(key); }
    public boolean m_46207_(Key<BooleanValue> key) { return m_46170_(key).m_46223_(); }
    public boolean getBoolean(Key<BooleanValue> key) { return m_46207_(key); }
    public int m_46215_(Key<IntegerValue> key) { return m_46170_(key).m_46288_(); }
    public int getInt(Key<IntegerValue> key) { return m_46215_(key); }
    public static Map<String, Key<?>> allKeys() { Map<String, Key<?>> m = new TreeMap<>(); for (Key<?> k : GAME_RULE_TYPES.keySet()) m.put(k.id, k); return m; }
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Value<?> getRule(String name) { Key<?> k = allKeys().get(name); return k == null ? null : m_46170_((Key) k); }
}
