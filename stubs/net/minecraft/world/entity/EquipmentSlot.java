/* Plain stand-in for Minecraft's EquipmentSlot: only the members this mod calls. */
package net.minecraft.world.entity;

public enum EquipmentSlot { MAINHAND, OFFHAND, FEET, LEGS, CHEST, HEAD }
