/* Plain stand-in for Minecraft's ServerGamePacketListenerImpl (a player's connection): only the members this mod calls. No client runs here: packets sent are kept, in order, and the channels are those the client was said to declare. */
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public class ServerGamePacketListenerImpl {
    private final Set<Identifier> channels;
    private final List<Packet<?>> sent = new ArrayList<>();

    public ServerGamePacketListenerImpl(Set<Identifier> channels) { this.channels = Set.copyOf(channels); }

    public void send(Packet<?> packet) { sent.add(packet); }
    public boolean hasChannel(CustomPacketPayload.Type<?> type) { return channels.contains(type.id()); }
    /** The packets sent so far. */
    public List<Packet<?>> sent() { return List.copyOf(sent); }
}
