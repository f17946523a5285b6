/* Plain stand-in for Minecraft's Util: only the members this mod calls. */
package net.minecraft.util;

import java.util.List;

public final class Util {
    private Util() {}
    /** Fisher-Yates shuffle driven by the given random source. */
    public static <T> void shuffle(List<T> list, RandomSource random) {
        for (int i = list.size(); i > 1; i--) list.set(i - 1, list.set(random.nextInt(i), list.get(i - 1)));
    }
}
