/* Plain stand-in for Minecraft's SoundEvent: only the members this mod calls. */
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

public record SoundEvent(Identifier location) {
}
