/*
 * Declares the dimension keys for every plane in the renbefen namespace, built from a bare path
 * id. It also offers a check of whether a world-gen level belongs to a given plane. MageRoads uses
 * NEW_PHYREXIA and PYRULEA to pick its layered ground search.
 */
package com.renbefen.mc.world;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;

public final class PlaneGuard {
    private PlaneGuard() {}

    public static final ResourceKey<Level> RENBEFEN = plane("renbefen");
    public static final ResourceKey<Level> ZENDIKAR = plane("zendikar");
    public static final ResourceKey<Level> RAVNICA = plane("ravnica");
    public static final ResourceKey<Level> INNISTRAD = plane("innistrad");
    public static final ResourceKey<Level> IXALAN = plane("ixalan");
    public static final ResourceKey<Level> KAMIGAWA_OLD = plane("kamigawa_old");
    public static final ResourceKey<Level> KAMIGAWA_NEW = plane("kamigawa_new");
    public static final ResourceKey<Level> NEW_PHYREXIA = plane("new_phyrexia");
    public static final ResourceKey<Level> LORWYN = plane("lorwyn");
    public static final ResourceKey<Level> SHADOWMOOR = plane("shadowmoor");
    public static final ResourceKey<Level> DOMINARIA = plane("dominaria");
    public static final ResourceKey<Level> ELDRAINE = plane("eldraine");

    public static final ResourceKey<Level> RABIAH = plane("rabiah");

    public static final ResourceKey<Level> TARKIR = plane("tarkir");
    public static final ResourceKey<Level> THEROS = plane("theros");
    public static final ResourceKey<Level> BLOOMBURROW = plane("bloomburrow");
    public static final ResourceKey<Level> SEGOVIA = plane("segovia");
    public static final ResourceKey<Level> IKORIA = plane("ikoria");
    public static final ResourceKey<Level> MURAGANDA = plane("muraganda");
    public static final ResourceKey<Level> PYRULEA = plane("pyrulea");
    public static final ResourceKey<Level> MIRRODIN = plane("mirrodin");
    public static final ResourceKey<Level> KARSUS = plane("karsus");

    /**
     * Builds a dimension key from the path alone; the namespace is always renbefen. Two calls
     * with the same id give equal keys, so plane("renbefen") matches RENBEFEN.
     */
    public static ResourceKey<Level> plane(String id) {
        return ResourceKey.create(Registries.DIMENSION,
                Identifier.fromNamespaceAndPath("renbefen", id));
    }

    /**
     * Resolves the world-gen view to its server level and compares dimension keys by equality, so
     * any key built by plane() with the same id matches.
     */
    public static boolean in(WorldGenLevel level, ResourceKey<Level> plane) {
        return level.getLevel().dimension().equals(plane);
    }
}
