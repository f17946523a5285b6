/* Plain stand-in for the mtgcard mod's CardDisplayEntityRenderer (a renderer), written from this mod's calls: it fills its state from the entity and draws nothing. */
package com.spider.mtgcard.client.display;

import com.spider.mtgcard.display.CardDisplayEntity;
import java.util.List;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;

public class CardDisplayEntityRenderer extends EntityRenderer<CardDisplayEntity, CardDisplayEntityRenderer.State> {
    public CardDisplayEntityRenderer(EntityRendererProvider.Context context) { super(context); }

    public static class State extends EntityRenderState {
        public List<ItemStack> cards = List.of();
        public Direction facing = Direction.UP;
    }

    @Override
    public State createRenderState() { return new State(); }

    @Override
    public void extractRenderState(CardDisplayEntity entity, State state, float partialTicks) {
        super.extractRenderState(entity, state, partialTicks);
        state.cards = entity.getStack().isEmpty() ? List.of() : List.of(entity.getStack());
        state.facing = entity.getFace();
    }
}
