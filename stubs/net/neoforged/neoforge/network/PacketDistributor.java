/* Plain stand-in for NeoForge's PacketDistributor: only the members this mod calls. */
package net.neoforged.neoforge.network;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/** No connection runs here: what is sent to a player is kept, in order, for the host to read. */
public class PacketDistributor {
    private static final Map<ServerPlayer, List<CustomPacketPayload>> SENT = Collections.synchronizedMap(new WeakHashMap<>());

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        List<CustomPacketPayload> out = SENT.computeIfAbsent(player, p -> Collections.synchronizedList(new ArrayList<>()));
        out.add(payload);
        Collections.addAll(out, payloads);
    }

    /** The payloads sent to this player so far. */
    public static List<CustomPacketPayload> sentTo(ServerPlayer player) {
        return List.copyOf(SENT.getOrDefault(player, List.of()));
    }
}
