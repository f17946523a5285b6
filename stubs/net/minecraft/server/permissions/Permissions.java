/* Plain stand-in for Minecraft's Permissions: only the members this mod calls. */
package net.minecraft.server.permissions;

public final class Permissions {
    private Permissions() {}
    public static final Permission COMMANDS_GAMEMASTER = new Permission(2);
}
