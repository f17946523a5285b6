/* Plain stand-in for NeoForge's RegisterRenderStateModifiersEvent: only the members this mod calls. It keeps each modifier with the renderer class it applies to. */
package net.neoforged.neoforge.client.renderstate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.Event;

public class RegisterRenderStateModifiersEvent extends Event {
    @SuppressWarnings("rawtypes")
    public final List<Map.Entry<Class<? extends EntityRenderer>, BiConsumer<Entity, EntityRenderState>>> modifiers = new ArrayList<>();

    @SuppressWarnings("rawtypes")
    public void registerEntityModifier(Class<? extends EntityRenderer> rendererClass, BiConsumer<Entity, EntityRenderState> modifier) {
        modifiers.add(Map.entry(rendererClass, modifier));
    }
}
