/* Plain stand-in for NeoForge's IConfigScreenFactory (the extension point for a mod's config screen): the shape this mod registers. */
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.fml.ModContainer;

@FunctionalInterface
public interface IConfigScreenFactory {
    Screen createScreen(ModContainer container, Screen parent);
}
