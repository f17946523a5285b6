/* Plain stand-in for Minecraft's ChatFormatting: only the members this mod calls. */
package net.minecraft;

public enum ChatFormatting {
    DARK_GREEN, DARK_AQUA, DARK_RED, DARK_PURPLE, GOLD, GRAY, DARK_GRAY, BLUE, GREEN, AQUA, RED, LIGHT_PURPLE, YELLOW, WHITE,
    BOLD, ITALIC
}
