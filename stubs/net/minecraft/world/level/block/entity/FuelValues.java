/* Plain stand-in for Minecraft's FuelValues: only the members this mod calls (it only passes one on). */
package net.minecraft.world.level.block.entity;

public class FuelValues {
}
