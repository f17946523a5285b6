/* Plain stand-in for Minecraft's KeyEvent (a key press handed to screens): only the members this mod calls. */
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) {
}
