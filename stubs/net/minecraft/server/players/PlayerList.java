/* Plain stand-in for Minecraft's PlayerList: only the members this mod calls. It keeps the players on the server and which of them are operators. */
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Set<UUID> ops = new HashSet<>();

    /** Adds a player that joined (the host does this at login). */
    public void placeNewPlayer(ServerPlayer player) { players.add(player); }

    /** Makes the player an operator (the host does this for the owner of a world with cheats). */
    public void op(ServerPlayer player) { ops.add(player.getUUID()); }
    public boolean isOp(ServerPlayer player) { return ops.contains(player.getUUID()); }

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
