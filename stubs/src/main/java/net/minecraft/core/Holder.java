// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.core;

import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T m_203334_();
    Optional<ResourceKey<T>> m_203543_();
    boolean m_203656_(TagKey<T> tag);
    default T value() { return m_203334_(); }
    default Optional<ResourceKey<T>> unwrapKey() { return m_203543_(); }
    default boolean is(TagKey<T> tag) { return m_203656_(tag); }
    default boolean m_203373_(ResourceLocation id) { return m_203543_().map(k -> k.m_135782_().equals(id)).orElse(false); }
    default boolean m_203565_(ResourceKey<T> key) { return m_203543_().map(k -> k == key).orElse(false); }
    default boolean m_203425_(Predicate<ResourceKey<T>> test) { return m_203543_().map(test::test).orElse(false); }
    default boolean m_203633_() { return true; }
    static <T> Holder<T> m_205709_(T value) { return new Direct<>(value); }
    static <T> Holder<T> direct(T value) { return new Direct<>(value); }

    record Direct<T>(T m_203334_) implements Holder<T> {
        @Override public Optional<ResourceKey<T>> m_203543_() { return Optional.empty(); }
        @Override public boolean m_203656_(TagKey<T> tag) { return false; }
    }

    class Reference<T> implements Holder<T> {
        private final Registry<T> owner;
        private final ResourceKey<T> key;
        private final T value;
        public Reference(Registry<T> owner, ResourceKey<T> key, T value) { this.owner = owner; this.key = key; this.value = value; }
        @Override public T m_203334_() { return value; }
        @Override public Optional<ResourceKey<T>> m_203543_() { return Optional.of(key); }
        /**
         * Each call rebuilds the owning registry's tag and tests membership in it, and a null
         * owner gives false, while the game checks the tags already bound to the holder.
         */
        @Override public boolean m_203656_(TagKey<T> tag) { return owner != null && owner.m_203561_(tag).m_203333_(this); }
        public ResourceKey<T> m_205785_() { return key; }
        public ResourceKey<T> key() { return key; }
        @Override public boolean equals(Object o) { return o instanceof Reference<?> r && r.key == key; }
        @Override public int hashCode() { return key.hashCode(); }
        @Override public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
