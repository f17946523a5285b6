/* Plain stand-in for NeoForge's ClientPacketDistributor: only the members this mod calls. There is no server connection here, so nothing is sent. */
package net.neoforged.neoforge.client.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public class ClientPacketDistributor {
    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... others) {}
}
