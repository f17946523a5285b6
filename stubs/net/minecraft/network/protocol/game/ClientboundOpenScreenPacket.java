/* Plain stand-in for Minecraft's ClientboundOpenScreenPacket: what a server sends a client when it opens a menu for its player, so the client opens the menu's screen under its title. */
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.inventory.MenuType;

public record ClientboundOpenScreenPacket(int getContainerId, MenuType<?> getType, Component getTitle) implements Packet<ClientGamePacketListener> {
}
