/*
 * Defines a block bound to one spark colour. A server-side right-click runs attune(), which
 * enforces a cooldown per colour and per player. Visit times are kept in the player's
 * SHRINE_VISITS data, keyed by colour name and holding the game time of the last visit. A
 * successful visit stores the new time, adds AFFINITY to that colour through SparkEvents, and
 * shows a message, enchant particles and a sound. A refused visit only shows the remaining wait.
 */
package com.renbefen.mc.progress;

import com.renbefen.mc.core.progress.Spark;
import com.renbefen.mc.registry.ModRegistries;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A mana shrine of one color. Right-click it to add affinity for that color to your spark, at most
 * once per Minecraft day per color.
 */
public class ManaShrineBlock extends Block {
    /** Affinity one shrine visit adds. */
    public static final int AFFINITY = 5;

    /** Minimum gap (game ticks) between two visits to the same color's shrine per player.
     *  24000 ticks = one Minecraft day = 20 real minutes. */
    private static final long DAY = 24000L;

    private final Spark.Color color;

    public ManaShrineBlock(BlockBehaviour.Properties props, Spark.Color color) {
        super(props);
        this.color = color;
    }

    public Spark.Color color() {
        return color;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // Only the server side attunes. The client just reports success, so the hand swings
        // without changing state; the ServerLevel cast relies on a ServerPlayer being in a server
        // world.
        if (player instanceof ServerPlayer sp) {
            attune(sp, color, (ServerLevel) level, pos);
            return InteractionResult.SUCCESS_SERVER;
        }
        return InteractionResult.SUCCESS;
    }

    /** Attune the player's spark to {@code color} unless that color's shrine was visited within the
     *  last day; returns whether it attuned. */
    public static boolean attune(ServerPlayer p, Spark.Color color, ServerLevel level, BlockPos pos) {
        // The stored map is copied into a HashMap to be edited, then written back as a new
        // unmodifiable map, so the player's data changes only through setData.
        Map<String, Long> last = new HashMap<>(p.getData(ModRegistries.SHRINE_VISITS));
        long now = level.getGameTime();
        // A colour never visited defaults far in the past, so its ready time is always below the
        // game time and the first visit attunes.
        long ready = last.getOrDefault(color.name(), Long.MIN_VALUE / 2) + DAY;
        if (now < ready) {  // this color still rests (other colors are not blocked by it)
            // Ticks are turned into minutes at 1200 per minute, rounding down and never showing
            // less than 1. For example, 2500 ticks left shows 2, and 600 left shows 1 rather than
            // 0.
            long minutes = Math.max(1, (ready - now) / 1200L);
            p.sendOverlayMessage(Component.translatable(
                    "renbefen.shrine.cooldown", color.display, minutes).withStyle(ChatFormatting.YELLOW));
            return false;
        }
        // The visit time is saved before the affinity is added, so the same colour's next visit
        // waits a full day from now.
        last.put(color.name(), now);
        p.setData(ModRegistries.SHRINE_VISITS, Map.copyOf(last));
        SparkEvents.attune(p, color, AFFINITY);
        p.sendSystemMessage(Component.translatable("renbefen.shrine.attuned",
                color.display, AFFINITY, SparkEvents.get(p).affinity(color)).withStyle(ChatFormatting.LIGHT_PURPLE));
        level.sendParticles(ParticleTypes.ENCHANT, pos.getX() + 0.5, pos.getY() + 1.2, pos.getZ() + 0.5,
                40, 0.4, 0.6, 0.4, 0.4);
        level.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.BLOCKS, 1.0F, 1.0F);
        return true;
    }
}
