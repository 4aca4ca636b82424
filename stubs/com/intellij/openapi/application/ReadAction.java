/* Stand-in for the IDE platform's ReadAction: runs the computation at once, holding no lock. */
package com.intellij.openapi.application;

import java.util.function.Supplier;

/**
 * Runs computations that read the project's trees.
 */
public final class ReadAction {
    private ReadAction() {
    }

    /**
     * Runs the computation and returns its value.
     */
    public static <T> T compute(Supplier<T> computation) {
        return computation.get();
    }
}
