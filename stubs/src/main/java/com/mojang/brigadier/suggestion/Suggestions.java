// Stand-in for the host (Brigadier): only what the mod calls.
package com.mojang.brigadier.suggestion;

import java.util.List;
import java.util.concurrent.CompletableFuture;

public class Suggestions {
    private final List<String> list;
    public Suggestions(List<String> list) { this.list = list; }
    public List<String> getList() { return list; }
    public boolean isEmpty() { return list.isEmpty(); }
    public static CompletableFuture<Suggestions> empty() { return CompletableFuture.completedFuture(new Suggestions(List.of())); }
}
