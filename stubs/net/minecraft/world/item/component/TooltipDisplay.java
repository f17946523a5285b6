/* Plain stand-in for Minecraft's TooltipDisplay: only the members this mod calls. */
package net.minecraft.world.item.component;

public class TooltipDisplay {
}
