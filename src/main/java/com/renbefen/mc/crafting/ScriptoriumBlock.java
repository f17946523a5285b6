/*
 * Sends right-clicks on the scriptorium block to ScriptoriumService.open and draws client-side
 * particles for nearby influence blocks. The event handler runs before the block's use methods.
 * For paper, cards and dust it forces block use and blocks the item's own use, so useItemOn gets
 * those clicks and opens the scriptorium instead of the item acting. animateTick reads the
 * influence table that ScriptoriumInfluence keeps for the client and scans the cube within its
 * reach.
 */
package com.renbefen.mc.crafting;

import com.renbefen.mc.api.MTGBridge;
import com.renbefen.mc.core.cards.Influences;
import com.renbefen.mc.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.util.TriState;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * The Scriptorium block: right-clicking it opens the scriptorium, and nearby
 * influence blocks draw particles toward it.
 */
@EventBusSubscriber(modid = "renbefen")
public class ScriptoriumBlock extends Block {
    public ScriptoriumBlock(final BlockBehaviour.Properties props) {
        super(props);
    }

    /** Items that open the scriptorium instead of being used: paper, cards and mana dust. */
    static boolean takes(final ItemStack stack) {
        return stack.is(Items.PAPER) || MTGBridge.isCard(stack) || Scriptorium.dustColor(stack).isPresent();
    }

    /** Lets the block, not the item, handle right-clicks with scriptorium items. */
    @SubscribeEvent
    static void onUse(final PlayerInteractEvent.RightClickBlock e) {
        // Only acts when the clicked block is a scriptorium and the held item is one it takes;
        // other items keep their normal use.
        if (e.getLevel().getBlockState(e.getPos()).is(ModBlocks.SCRIPTORIUM.get()) && takes(e.getItemStack())) {
            e.setUseBlock(TriState.TRUE);
            e.setUseItem(TriState.FALSE);
        }
    }

    /** Draws enchant particles from nearby influence blocks toward the scriptorium, tinted for single-colour influences. */
    @Override
    public void animateTick(final BlockState state, final Level level, final BlockPos pos, final RandomSource random) {
        final Influences table = ScriptoriumInfluence.clientTable();
        // Reach is the half-width of the scanned cube, so r = 2 covers 5×5×5 positions; with r = 0
        // only the scriptorium itself is scanned, and it is skipped.
        final int r = table.reach();
        for (final BlockPos p : BlockPos.betweenClosed(pos.offset(-r, -r, -r), pos.offset(r, r, r))) {
            // At random, about two of every three positions are skipped on each call, which thins
            // out the particles.
            if (p.equals(pos) || random.nextInt(3) != 0) {
                continue;
            }
            final BlockState s = level.getBlockState(p);
            if (s.isAir()) {
                continue;
            }
            for (final Influences.Influence inf : table.influences()) {
                // Influences are tried in table order, and the break below stops at the first
                // whose block specs match, so a block draws for at most one influence.
                if (inf.blocks().stream().noneMatch(spec -> ScriptoriumInfluence.matches(s, spec))) {
                    continue;
                }
                final int dx = p.getX() - pos.getX(), dy = p.getY() - pos.getY(), dz = p.getZ() - pos.getZ();
                // Spawned at the scriptorium with the offset to the influence block as velocity;
                // enchant particles treat that as their starting offset and travel toward the
                // spawn point, as at the enchanting table.
                level.addParticle(ParticleTypes.ENCHANT,
                        pos.getX() + 0.5, pos.getY() + 1.4, pos.getZ() + 0.5,
                        dx + random.nextFloat() - 0.5, dy - random.nextFloat() - 0.4,
                        dz + random.nextFloat() - 0.5);
                // Only single-colour influences get a tint, on about half the matches; any code
                // other than W, U, B and R gets the default colour.
                if (inf.colors().size() == 1 && random.nextInt(2) == 0) {
                    final int rgb = switch (inf.colors().iterator().next()) {
                        case "W" -> 0xF4EBC8;
                        case "U" -> 0x4A8EE0;
                        case "B" -> 0x7A4A9A;
                        case "R" -> 0xE0503A;
                        default -> 0x4AB050;
                    };
                    // This particle sits over the influence block itself and drifts slowly upward.
                    level.addParticle(new DustParticleOptions(rgb, 0.9F),
                            p.getX() + random.nextDouble(), p.getY() + 0.6 + random.nextDouble() * 0.6, p.getZ() + random.nextDouble(),
                            0, 0.01, 0);
                }
                break;
            }
        }
    }

    /** Right-clicking with an item opens the scriptorium. */
    @Override
    protected InteractionResult useItemOn(final ItemStack stack, final BlockState state, final Level level,
            final BlockPos pos, final Player player, final InteractionHand hand, final BlockHitResult hit) {
        // Opening happens only on the server; the client still returns SUCCESS so the click is
        // consumed on both sides.
        if (player instanceof ServerPlayer sp) {
            ScriptoriumService.open(sp, pos);
        }
        return InteractionResult.SUCCESS;
    }

    /** Empty-handed right-click opens the scriptorium. */
    @Override
    protected InteractionResult useWithoutItem(final BlockState state, final Level level, final BlockPos pos,
            final Player player, final BlockHitResult hit) {
        // Same as useItemOn: the server opens the scriptorium, and both sides report success.
        if (player instanceof ServerPlayer sp) {
            ScriptoriumService.open(sp, pos);
        }
        return InteractionResult.SUCCESS;
    }
}
