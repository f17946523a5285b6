/* Plain stand-in for Minecraft's ClientboundGameEventPacket: only the members this mod calls. */
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundGameEventPacket(Type event, float param) implements Packet<ClientGamePacketListener> {
    public static final Type RAIN_LEVEL_CHANGE = new Type();
    public static final Type THUNDER_LEVEL_CHANGE = new Type();

    public static final class Type {}
}
