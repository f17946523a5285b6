/* Plain stand-in for Minecraft's ClientGamePacketListener: the receiver the game packets name; nothing receives them here. */
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener {
}
