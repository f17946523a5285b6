/* Plain stand-in for NeoForge's ConfigurationScreen (the generated config screen): it keeps its mod and the screen to return to, and lists each value of the mod's configs. */
package net.neoforged.neoforge.client.gui;

import java.util.Locale;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;

public class ConfigurationScreen extends Screen {
    private final ModContainer container;
    private final Screen parent;

    public ConfigurationScreen(ModContainer container, Screen parent) {
        super(Component.literal("Configuration"));
        this.container = container;
        this.parent = parent;
    }

    /** Each config under its side's name, a value a line: its path and what it is set to. */
    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        int y = 8;
        for (ModConfig config : container.getConfigs()) {
            g.text(font, config.getType().name().toLowerCase(Locale.ROOT), 8, y, 0xFFFFFF55, false);
            y += 10;
            for (var value : config.getSpec().getValues().entrySet()) {
                g.text(font, value.getKey() + " = " + value.getValue().get(), 16, y, 0xFFFFFFFF, false);
                y += 10;
            }
        }
    }

    @Override
    public void onClose() { minecraft.gui.setScreen(parent); }
}
