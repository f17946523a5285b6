/* Plain stand-in for Minecraft's Permission: only the members this mod calls; a permission is the operator level it needs. */
package net.minecraft.server.permissions;

public record Permission(int level) {
}
