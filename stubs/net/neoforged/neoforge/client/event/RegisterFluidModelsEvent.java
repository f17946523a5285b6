/* Plain stand-in for NeoForge's RegisterFluidModelsEvent: only the members this mod calls. It keeps the model registered for each fluid. */
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.renderer.block.FluidModel;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.registries.DeferredHolder;

public class RegisterFluidModelsEvent extends Event {
    public final Map<DeferredHolder<Fluid, ?>, FluidModel.Unbaked> models = new LinkedHashMap<>();

    @SafeVarargs
    public final void register(FluidModel.Unbaked model, DeferredHolder<Fluid, ?>... fluids) {
        for (DeferredHolder<Fluid, ?> fluid : fluids) models.put(fluid, model);
    }
}
