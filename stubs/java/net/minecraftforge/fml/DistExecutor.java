package net.minecraftforge.fml;

import java.util.function.Supplier;

import net.minecraftforge.api.distmarker.Dist;

/** Stand-in for Forge 47 (not to be had here): runs code only on one side. */
public final class DistExecutor {
    private static final Dist CURRENT = Dist.CLIENT;

    private DistExecutor() {
    }

    public static void unsafeRunWhenOn(Dist dist, Supplier<Runnable> toRun) {
        if (dist == CURRENT) {
            toRun.get().run();
        }
    }
}
