/* Plain stand-in for Minecraft's Relative (which parts of a teleport are relative): only the members this mod calls. */
package net.minecraft.world.entity;

public enum Relative { X, Y, Z, Y_ROT, X_ROT }
