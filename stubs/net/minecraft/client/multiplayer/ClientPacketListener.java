/* Plain stand-in for Minecraft's ClientPacketListener (the client's connection): only the members this mod calls. It keeps the channels the server offered. */
package net.minecraft.client.multiplayer;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public class ClientPacketListener {
    private final Set<CustomPacketPayload.Type<?>> channels = new HashSet<>();

    public ClientPacketListener(Set<CustomPacketPayload.Type<?>> channels) { this.channels.addAll(channels); }

    public boolean hasChannel(CustomPacketPayload.Type<?> type) { return channels.contains(type); }
}
