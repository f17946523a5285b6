/* Small working replacement for the mtgcard mod's LifePointBlockEntity, written from this mod's calls: the block keeps a life total and the name shown with it. */
package com.spider.mtgcard.life;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class LifePointBlockEntity extends BlockEntity {
    public static final BlockEntityType<LifePointBlockEntity> TYPE = new BlockEntityType<>(LifePointBlockEntity::new);

    private int life;
    private String displayName = "";

    public LifePointBlockEntity(BlockPos pos, BlockState state) { super(TYPE, pos, state); }

    public int getLife() { return life; }

    public void setLife(int life) {
        this.life = life;
        setChanged();
    }

    public void setDisplayName(String name) {
        displayName = name == null ? "" : name;
        setChanged();
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        life = in.getIntOr("life", 0);
        displayName = in.getStringOr("name", "");
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        out.putInt("life", life);
        out.putString("name", displayName);
    }
}
