/* Small working replacement for the mtgcard mod's DeckControlBlockEntity, written from this mod's calls: the block's library of cards, top first. */
package com.spider.mtgcard.deckcontrol;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class DeckControlBlockEntity extends BlockEntity {
    public static final BlockEntityType<DeckControlBlockEntity> TYPE = new BlockEntityType<>(DeckControlBlockEntity::new);

    private final List<ItemStack> library = new ArrayList<>();

    public DeckControlBlockEntity(BlockPos pos, BlockState state) { super(TYPE, pos, state); }

    public void putCardsOnBottom(List<ItemStack> cards) {
        cards.stream().filter(c -> !c.isEmpty()).forEach(c -> library.add(c.copy()));
        setChanged();
    }

    public void shuffle() {
        Collections.shuffle(library);
        setChanged();
    }

    public int getLibraryCount() { return library.size(); }

    @Override
    protected void loadAdditional(ValueInput in) {
        library.clear();
        in.read("library", ItemStack.CODEC.listOf()).ifPresent(library::addAll);
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        out.store("library", ItemStack.CODEC.listOf(), library.stream().map(ItemStack::copy).toList());
    }
}
