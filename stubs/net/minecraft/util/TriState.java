/* Plain stand-in for NeoForge's TriState (net.minecraft.util): only the members this mod calls. */
package net.minecraft.util;

public enum TriState {
    TRUE, DEFAULT, FALSE
}
