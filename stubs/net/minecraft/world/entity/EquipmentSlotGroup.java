/* Plain stand-in for Minecraft's EquipmentSlotGroup: only the members this mod calls. */
package net.minecraft.world.entity;

public enum EquipmentSlotGroup { MAINHAND }
