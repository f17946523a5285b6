/* Plain stand-in for Minecraft's PlayerModel: only the constructor this mod calls. */
package net.minecraft.client.model.player;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

public class PlayerModel extends EntityModel<AvatarRenderState> {
    public PlayerModel(ModelPart root, boolean slim) {}
}
