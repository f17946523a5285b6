/* Plain stand-in for Minecraft's Window: only the members this mod calls, and the GUI size a screen is laid out at. */
package com.mojang.blaze3d.platform;

public class Window {
    private final int width = 854, height = 480;
    private final double guiScale = 2;

    public double getGuiScale() { return guiScale; }
    public int getGuiScaledWidth() { return (int) Math.ceil(width / guiScale); }
    public int getGuiScaledHeight() { return (int) Math.ceil(height / guiScale); }
}
