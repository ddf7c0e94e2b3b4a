// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Collection;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;

public interface SharedSuggestionProvider {
    Collection<String> m_5982_();
    static CompletableFuture<Suggestions> m_82970_(Iterable<String> options, SuggestionsBuilder builder) {
        String rem = builder.getRemaining().toLowerCase(Locale.ROOT);
        // Only a prefix match; Minecraft also matches after an underscore, so typing "and" offers
        // "polished_andesite" there but not in this stub.
        for (String s : options) if (s.toLowerCase(Locale.ROOT).startsWith(rem)) builder.suggest(s);
        return builder.buildFuture();
    }
    static CompletableFuture<Suggestions> suggest(Iterable<String> options, SuggestionsBuilder builder) { return m_82970_(options, builder); }
    static CompletableFuture<Suggestions> m_82981_(Stream<String> options, SuggestionsBuilder builder) { return m_82970_(options::iterator, builder); }
    static CompletableFuture<Suggestions> m_82926_(Iterable<ResourceLocation> ids, SuggestionsBuilder builder) { java.util.List<String> l = new java.util.ArrayList<>(); ids.forEach(i -> l.add(i.toString())); return m_82970_(l, builder); }
    static CompletableFuture<Suggestions> m_82957_(Stream<ResourceLocation> ids, SuggestionsBuilder builder) { return m_82926_(ids::iterator, builder); }
}
