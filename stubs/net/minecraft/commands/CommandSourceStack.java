/* Plain stand-in for Minecraft's CommandSourceStack: only the members this mod calls; it keeps who runs a command,
   where, with what permission level, and the replies it was sent (also handed to the player who typed it). */
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Replies reach only a running player and the list here; a console or command block source gets
 * nothing, unlike Minecraft, which sends the message to whatever source runs the command.
 */
public class CommandSourceStack {
    private static final SimpleCommandExceptionType NOT_PLAYER =
            new SimpleCommandExceptionType(() -> "A player is required to run this command here");

    private final MinecraftServer server;
    private final ServerLevel level;
    private final Entity entity;
    private final Vec3 position;
    private final int permissionLevel;
    private final List<Component> replies = new ArrayList<>();

    public CommandSourceStack(MinecraftServer server, ServerLevel level, Entity entity, Vec3 position, int permissionLevel) {
        this.server = server;
        this.level = level;
        this.entity = entity;
        this.position = position;
        this.permissionLevel = permissionLevel;
    }

    public MinecraftServer getServer() { return server; }

    public ServerLevel getLevel() { return level; }

    public Vec3 getPosition() { return position; }

    public boolean hasPermission(int level) { return permissionLevel >= level; }

    public ServerPlayer getPlayer() { return entity instanceof ServerPlayer p ? p : null; }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer p) return p;
        throw NOT_PLAYER.create();
    }

    /**
     * The broadcast flag is ignored in this stub; in Minecraft, when it is true, the message is
     * also sent to operators.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) { reply(message.get()); }

    public void sendFailure(Component message) { reply(message); }

    /** Every reply this source was sent, oldest first. */
    public List<Component> replies() { return replies; }

    private void reply(Component message) {
        replies.add(message);
        if (entity instanceof ServerPlayer p) p.sendSystemMessage(message);
    }
}
