/* Plain stand-in for NeoForge's ConfigurationScreen (the generated config screen): it keeps its mod and the screen to return to. */
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModContainer;

public class ConfigurationScreen extends Screen {
    private final ModContainer container;
    private final Screen parent;

    public ConfigurationScreen(ModContainer container, Screen parent) {
        super(Component.empty());
        this.container = container;
        this.parent = parent;
    }

    @Override
    public void onClose() { minecraft.gui.setScreen(parent); }
}
