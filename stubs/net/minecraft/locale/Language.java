/* Plain stand-in for Minecraft's Language: only the members this mod calls. No language file is loaded here, so it holds no keys. */
package net.minecraft.locale;

import java.util.Map;

public class Language {
    private static final Language INSTANCE = new Language(Map.of());
    private final Map<String, String> translations;

    private Language(Map<String, String> translations) { this.translations = translations; }

    public static Language getInstance() { return INSTANCE; }
    public boolean has(String key) { return translations.containsKey(key); }
}
