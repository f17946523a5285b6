/* Plain stand-in for NeoForge's KeyConflictContext: the contexts this mod's key mappings use. */
package net.neoforged.neoforge.client.settings;

public enum KeyConflictContext {
    UNIVERSAL, GUI
}
