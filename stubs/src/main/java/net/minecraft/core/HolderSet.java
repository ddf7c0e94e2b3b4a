// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.tags.TagKey;

public interface HolderSet<T> extends Iterable<Holder<T>> {
    Stream<Holder<T>> m_203614_();
    default Stream<Holder<T>> stream() { return m_203614_(); }
    default int m_203632_() { return (int) m_203614_().count(); }
    default int size() { return m_203632_(); }
    default boolean m_203333_(Holder<T> h) { return m_203614_().anyMatch(x -> x.equals(h) || x.m_203334_() == h.m_203334_()); }
    default boolean contains(Holder<T> h) { return m_203333_(h); }
    default Holder<T> m_203662_(int i) { return m_203614_().skip(i).findFirst().orElseThrow(); }
    @Override default Iterator<Holder<T>> iterator() { return m_203614_().iterator(); }
    /**
     * This returns a Named set with a null tag key, where the game returns a direct set that has
     * no tag.
     */
    @SafeVarargs static <T> HolderSet<T> m_205809_(Holder<T>... holders) { Named<T> s = new Named<>(null); s.contents.addAll(List.of(holders)); return s; }

    class Named<T> implements HolderSet<T> {
        private final TagKey<T> key;
        final List<Holder<T>> contents = new ArrayList<>();
        public Named(TagKey<T> key) { this.key = key; }
        public TagKey<T> m_205839_() { return key; }
        public void bind(List<Holder<T>> holders) { contents.clear(); contents.addAll(holders); }
        @Override public Stream<Holder<T>> m_203614_() { return new ArrayList<>(contents).stream(); }
    }
}
