/*
 * The fluid type shared by ichor and necrogen. Their thickness (density, viscosity, slow motion,
 * no swimming) lives in the Properties each registration sets.
 */
package com.renbefen.mc.world;

import net.neoforged.neoforge.fluids.FluidType;

/** A thick fluid that cannot be swum in. */
public class HeavyFluidType extends FluidType {

    public HeavyFluidType(Properties properties) {
        super(properties);
    }
}
