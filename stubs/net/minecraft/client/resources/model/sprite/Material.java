/* Plain stand-in for Minecraft's Material (a sprite named by its texture): only the members this mod calls. */
package net.minecraft.client.resources.model.sprite;

import net.minecraft.resources.Identifier;

public record Material(Identifier texture) {
}
