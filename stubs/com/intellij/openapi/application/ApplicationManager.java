/* Stand-in for the IDE platform's ApplicationManager: hands out the one Application. */
package com.intellij.openapi.application;

/**
 * Gives the running IDE.
 */
public final class ApplicationManager {
    private static final Application APPLICATION = new Application();

    private ApplicationManager() {
    }

    /**
     * Returns the running IDE.
     */
    public static Application getApplication() {
        return APPLICATION;
    }
}
