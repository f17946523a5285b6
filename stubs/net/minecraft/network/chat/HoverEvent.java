/* Plain stand-in for Minecraft's HoverEvent: only the members this mod calls. */
package net.minecraft.network.chat;

public interface HoverEvent {
    record ShowText(Component value) implements HoverEvent {}
}
