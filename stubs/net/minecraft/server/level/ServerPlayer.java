/* Plain stand-in for Minecraft's ServerPlayer: only the members this mod calls; it keeps its connection, open menu and advancements; opening a menu sends the client its screen; moving to another level posts PlayerChangedDimensionEvent. */
package net.minecraft.server.level;

import java.util.OptionalInt;
import java.util.Set;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.storage.LevelData;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import org.jspecify.annotations.Nullable;

public class ServerPlayer extends Player {
    public record RespawnConfig(LevelData.RespawnData respawnData, boolean forced) {}

    /** A client that declared no channels, until whoever joins the player to the server sets its own. */
    public ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl(Set.of());
    private final PlayerAdvancements advancements = new PlayerAdvancements();
    private int containerCounter;

    public ServerPlayer(ServerLevel level, String name) { super(level, name); }

    @Override public ServerLevel level() { return (ServerLevel) super.level(); }
    @Override public @Nullable Entity teleport(TeleportTransition to) {
        ServerLevel from = level();
        Entity moved = super.teleport(to);
        changedLevel(from);
        return moved;
    }
    @Override public boolean teleportTo(ServerLevel to, double x, double y, double z, Set<Relative> relative, float yRot, float xRot, boolean resetCamera) {
        ServerLevel from = level();
        boolean moved = super.teleportTo(to, x, y, z, relative, yRot, xRot, resetCamera);
        changedLevel(from);
        return moved;
    }
    private void changedLevel(ServerLevel from) {
        if (level() != from) NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, level().dimension()));
    }
    public PlayerAdvancements getAdvancements() { return advancements; }
    /** An operator holds every permission level up to 4, anyone else level 0. */
    public PermissionSet permissions() {
        int level = level().getServer().getPlayerList().isOp(this) ? 4 : 0;
        return permission -> permission.level() <= level;
    }
    /**
     * Always null in this stub, whereas Minecraft's ServerPlayer returns the respawn point the
     * player last set, and null only when there is none.
     */
    public @Nullable RespawnConfig getRespawnConfig() { return null; }

    public OptionalInt openMenu(@Nullable MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        // Minecraft's ServerPlayer also initialises the menu here so that its slots sync to the
        // client, and NeoForge posts a container-open event; this stub does neither.
        containerMenu = menu;
        connection.send(new ClientboundOpenScreenPacket(containerCounter, menu.getType(), provider.getDisplayName()));
        return OptionalInt.of(containerCounter);
    }
}
