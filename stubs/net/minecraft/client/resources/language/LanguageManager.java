/* Plain stand-in for Minecraft's LanguageManager: only the members this mod calls. It keeps the selected language code. */
package net.minecraft.client.resources.language;

public class LanguageManager {
    private final String selected = "en_us";

    public String getSelected() { return selected; }
}
