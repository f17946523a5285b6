/* Plain stand-in for Minecraft's PlayerList: only the members this mod calls. It keeps the players on the server. */
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();

    /** Adds a player that joined (the host does this at login). */
    public void placeNewPlayer(ServerPlayer player) { players.add(player); }

    public List<ServerPlayer> getPlayers() { return players; }
    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer p : players) if (p.getUUID().equals(id)) return p;
        return null;
    }
    public void broadcastSystemMessage(Component message, boolean overlay) {
        for (ServerPlayer p : players) {
            if (overlay) p.sendOverlayMessage(message); else p.sendSystemMessage(message);
        }
    }
}
