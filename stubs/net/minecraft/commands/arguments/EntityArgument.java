/* Plain stand-in for Minecraft's EntityArgument: only the members this mod calls; a player is named, or "@s" for the
   player running the command, and resolved against the source's server players. */
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public class EntityArgument implements ArgumentType<String> {
    private static final SimpleCommandExceptionType NO_PLAYER = new SimpleCommandExceptionType(() -> "No player was found");

    public static EntityArgument player() { return new EntityArgument(); }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        String target = context.getArgument(name, String.class);
        if (target.equals("@s")) return context.getSource().getPlayerOrException();
        for (ServerPlayer p : context.getSource().getServer().getPlayerList().getPlayers())
            if (p.getName().getString().equals(target)) return p;
        throw NO_PLAYER.create();
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        String name = reader.readWord();
        if (name.isEmpty()) throw CommandSyntaxException.at(reader, "Expected a player name");
        return name;
    }
}
