/* Small working replacement for brigadier's Suggestions, written from this mod's calls: the completions offered for an argument. */
package com.mojang.brigadier.suggestion;

import java.util.List;

public class Suggestions {
    private final List<String> list;

    public Suggestions(List<String> list) { this.list = List.copyOf(list); }
}
