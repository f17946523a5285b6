/* Plain stand-in for Minecraft's MouseButtonEvent (a click handed to screens): only the members this mod calls. */
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, int button) {
}
