/* Plain stand-in for NeoForge's SoundAction: only the members this mod calls. */
package net.neoforged.neoforge.common;

public record SoundAction(String name) {
}
