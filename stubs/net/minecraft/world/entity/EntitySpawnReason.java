/* Plain stand-in for Minecraft's EntitySpawnReason: only the members this mod calls. */
package net.minecraft.world.entity;

public enum EntitySpawnReason { NATURAL, CHUNK_GENERATION, STRUCTURE, EVENT, COMMAND, TRIGGERED, LOAD, SPAWN_ITEM_USE }
