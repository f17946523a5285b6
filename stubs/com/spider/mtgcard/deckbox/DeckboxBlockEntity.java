/* Small working replacement for the mtgcard mod's DeckboxBlockEntity, written from this mod's calls: a placed deckbox keeps the id of its storage file. */
package com.spider.mtgcard.deckbox;

import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import org.jspecify.annotations.Nullable;

public class DeckboxBlockEntity extends BlockEntity {
    public static final BlockEntityType<DeckboxBlockEntity> TYPE = new BlockEntityType<>(DeckboxBlockEntity::new);

    private @Nullable UUID storageId;

    public DeckboxBlockEntity(BlockPos pos, BlockState state) { super(TYPE, pos, state); }

    public @Nullable UUID getStorageId() { return storageId; }

    @Override
    protected void loadAdditional(ValueInput in) {
        String id = in.getStringOr("mtgcard_deckbox_id", "");
        try {
            storageId = id.isBlank() ? null : UUID.fromString(id);
        } catch (IllegalArgumentException e) {
            storageId = null;
        }
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        if (storageId != null) out.putString("mtgcard_deckbox_id", storageId.toString());
    }
}
