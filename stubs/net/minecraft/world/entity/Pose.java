/* Plain stand-in for Minecraft's Pose: only the members this mod calls. */
package net.minecraft.world.entity;

public enum Pose { STANDING, CROUCHING }
