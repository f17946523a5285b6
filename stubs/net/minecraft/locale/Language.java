/* Plain stand-in for Minecraft's Language: only the members this mod calls, and inject, by which the host sets the language the client renders text in. Until then it holds no keys. */
package net.minecraft.locale;

import java.util.Map;

public class Language {
    private static Language instance = new Language(Map.of());
    private final Map<String, String> translations;

    public Language(Map<String, String> translations) { this.translations = Map.copyOf(translations); }

    public static Language getInstance() { return instance; }
    public static void inject(Language language) { instance = language; }
    public boolean has(String key) { return translations.containsKey(key); }
    public String getOrDefault(String key) { return translations.getOrDefault(key, key); }
}
