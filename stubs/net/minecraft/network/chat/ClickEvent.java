/* Plain stand-in for Minecraft's ClickEvent: only the members this mod calls. */
package net.minecraft.network.chat;

public interface ClickEvent {
    record RunCommand(String command) implements ClickEvent {}
}
