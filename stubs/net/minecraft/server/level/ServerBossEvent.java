/* Plain stand-in for Minecraft's ServerBossEvent: only the members this mod calls; it keeps the players it is shown to, and the bars shown to anyone, as their clients keep them. */
package net.minecraft.server.level;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

public class ServerBossEvent extends BossEvent {
    private static final Set<ServerBossEvent> SHOWN = new CopyOnWriteArraySet<>();
    private final Set<ServerPlayer> players = Collections.synchronizedSet(new LinkedHashSet<>());

    public ServerBossEvent(Component name, BossBarColor color, BossBarOverlay overlay) { super(name, color, overlay); }

    public void addPlayer(ServerPlayer player) {
        players.add(player);
        SHOWN.add(this);
    }

    public void removeAllPlayers() {
        players.clear();
        SHOWN.remove(this);
    }

    public Collection<ServerPlayer> getPlayers() { return Collections.unmodifiableSet(players); }

    /** The bars a player's client shows, in the order they were first shown. */
    public static List<ServerBossEvent> shownTo(ServerPlayer player) {
        return SHOWN.stream().filter(bar -> bar.players.contains(player)).toList();
    }
}
