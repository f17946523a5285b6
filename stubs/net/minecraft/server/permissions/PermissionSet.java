/* Plain stand-in for Minecraft's PermissionSet: only the members this mod calls. */
package net.minecraft.server.permissions;

@FunctionalInterface
public interface PermissionSet {
    boolean hasPermission(Permission permission);
}
