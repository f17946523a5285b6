/* Plain stand-in for NeoForge's ClientPacketDistributor: only the members this mod calls. */
package net.neoforged.neoforge.client.network;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** No server connection runs here: what is sent to the server is kept, in order, for the host to read. */
public class ClientPacketDistributor {
    private static final List<CustomPacketPayload> SENT = Collections.synchronizedList(new ArrayList<>());

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... others) {
        SENT.add(payload);
        Collections.addAll(SENT, others);
    }

    /** The payloads sent to the server so far. */
    public static List<CustomPacketPayload> sent() {
        synchronized (SENT) {
            return List.copyOf(SENT);
        }
    }
}
