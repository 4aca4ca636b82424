/* Stand-in for the IDE platform's Application: runs read actions at once, holding no lock. */
package com.intellij.openapi.application;

/**
 * The running IDE.
 */
public class Application {
    /**
     * Runs the action.
     */
    public void runReadAction(Runnable action) {
        action.run();
    }
}
