/*
 * Implements both placed workstations as one block class, with the Kind passed to the constructor
 * choosing the behaviour. The kind picks which block entity is created and which server ticker
 * runs, and only a press reacts to held items. A press is reconfigured by the item used on it or
 * by sneaking with an empty hand. After each change, tell reads the press's current setting and
 * cost and shows them on the action bar. Comparator output comes from how full the block entity's
 * container is.
 */
package com.renbefen.mc.crafting;

import com.renbefen.mc.api.MTGBridge;
import com.renbefen.mc.duel.DuelCopies;
import com.renbefen.mc.item.PlanarMapItem;
import com.renbefen.mc.registry.ModBlockEntities;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

/**
 * The two placed workstations, the card shredder and the printing press, in one
 * block class. {@link Kind} picks the machine.
 */
public class WorkstationBlock extends Block implements EntityBlock {
    public enum Kind { SHREDDER, PRESS }

    private final Kind kind;

    public WorkstationBlock(BlockBehaviour.Properties props, Kind kind) {
        super(props);
        this.kind = kind;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return kind == Kind.SHREDDER
                ? new CardShredderBlockEntity(pos, state)
                : new PrintingPressBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(
            Level level, BlockState state, BlockEntityType<T> type) {
        // No ticker on the client, so all machine work happens on the server.
        if (level.isClientSide()) return null;
        // The type is checked as well as the kind, so the cast below only runs on the matching
        // block entity.
        if (kind == Kind.SHREDDER && type == ModBlockEntities.CARD_SHREDDER.get()) {
            return (l, p, s, be) -> CardShredderBlockEntity.serverTick(
                    l, p, s, (CardShredderBlockEntity) be);
        }
        if (kind == Kind.PRESS && type == ModBlockEntities.PRINTING_PRESS.get()) {
            return (l, p, s, be) -> PrintingPressBlockEntity.serverTick(
                    l, p, s, (PrintingPressBlockEntity) be);
        }
        return null;
    }

    /** On a press: a card (not a duel copy) sets it to print copies of that card, a
     *  copiable booster sets it to copy that booster, and a planar map sets it to
     *  print that plane's boosters. The player is told the new setting and its cost. */
    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                          Player player, InteractionHand hand, BlockHitResult hit) {
        // Shredders and a press without its block entity pass, so the empty-hand handler runs
        // instead.
        if (kind != Kind.PRESS
                || !(level.getBlockEntity(pos) instanceof PrintingPressBlockEntity press)) {
            return InteractionResult.TRY_WITH_EMPTY_HAND;
        }
        // Duel copies skip this branch and go on to the booster and map checks.
        if (MTGBridge.isCard(stack) && !DuelCopies.isCopy(stack)) {
            // The press only changes for a server player; on the client the result still reports
            // success, so the use goes through without changing anything there.
            if (player instanceof ServerPlayer sp) {
                // A card whose info cannot be read leaves the press as it was and sends no
                // message.
                MTGBridge.cardInfo(stack).ifPresent(info -> {
                    press.printCopies(info);
                    tell(sp, press);
                });
            }
            return InteractionResult.SUCCESS;
        }
        if (PrintingPressBlockEntity.copiable(stack)) {
            if (player instanceof ServerPlayer sp) {
                press.printBooster(stack);
                tell(sp, press);
            }
            return InteractionResult.SUCCESS;
        }
        if (stack.getItem() instanceof PlanarMapItem map) {
            if (player instanceof ServerPlayer sp) {
                press.printBoosters(map.plane());
                tell(sp, press);
            }
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // Sneaking on a press sets it to print boosters with no plane given; otherwise the menu opens.
        BlockEntity be = level.getBlockEntity(pos);
        if (player instanceof ServerPlayer sp) {
            // Sneaking is only checked on a press; a sneaking player at a shredder gets its menu
            // instead.
            if (be instanceof PrintingPressBlockEntity press && sp.isShiftKeyDown()) {
                press.printBoosters(null);
                tell(sp, press);
                return InteractionResult.SUCCESS_SERVER;
            }
            if (be instanceof MenuProvider menu) {
                sp.openMenu(menu);
                // After opening a press's menu, its current setting is also shown on the action
                // bar.
                if (be instanceof PrintingPressBlockEntity press) tell(sp, press);
            }
            return InteractionResult.SUCCESS_SERVER;
        }
        return InteractionResult.SUCCESS;
    }

    /**
     * Tells the player, on the action bar, what the press is set to print and the
     * dust that costs.
     */
    static void tell(ServerPlayer p, PrintingPressBlockEntity press) {
        // The key "*" stands for dust of any colour, and every other key is named through DUST.
        // For example, {W=2, *=1} reads "2 white, 1 of any colour dust", and an empty cost reads
        // "no dust".
        Map<String, Integer> cost = press.cost();
        List<String> parts = new ArrayList<>();
        cost.forEach((c, n) -> parts.add(n + " "
                + (c.equals("*") ? "of any colour" : ScriptoriumValues.DUST.get(c))));
        Component dust = Component.literal(parts.isEmpty() ? "no dust"
                : String.join(", ", parts) + " dust");
        // A booster being copied takes precedence over a card and over a booster plane.
        if (!press.booster().isEmpty()) {
            p.sendOverlayMessage(Component.translatable("renbefen.press.copies",
                    press.booster().getHoverName(), dust)
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            return;
        }
        // Without a card, the plane's translation key is built from boosterPlane as it stands.
        Component what = press.card()
                .map(c -> Component.translatable("renbefen.press.copies", c.name(), dust))
                .orElseGet(() -> Component.translatable("renbefen.press.boosters",
                        Component.translatable("renbefen.plane." + press.boosterPlane()), dust));
        p.sendOverlayMessage(what.copy().withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) {
        return true;
    }

    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos, Direction direction) {
        // The signal strength comes from the fill level of the block entity's container.
        return AbstractContainerMenu.getRedstoneSignalFromBlockEntity(level.getBlockEntity(pos));
    }
}
