// Stand-in for the host (Brigadier): only what the mod calls.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class SuggestionsBuilder {
    private final String input;
    private final int start;
    private final List<String> result = new ArrayList<>();
    public SuggestionsBuilder(String input, int start) { this.input = input; this.start = start; }
    public String getInput() { return input; }
    public int getStart() { return start; }
    public String getRemaining() { return input.substring(start); }
    public String getRemainingLowerCase() { return getRemaining().toLowerCase(java.util.Locale.ROOT); }
    public SuggestionsBuilder suggest(String text) { if (!text.equals(getRemaining())) result.add(text); return this; }
    public SuggestionsBuilder suggest(int value) { result.add(Integer.toString(value)); return this; }
    /**
     * Keeps duplicates and insertion order; Brigadier's build removes duplicates and sorts the
     * suggestions ignoring case.
     */
    public Suggestions build() { return new Suggestions(List.copyOf(result)); }
    public CompletableFuture<Suggestions> buildFuture() { return CompletableFuture.completedFuture(build()); }
}
