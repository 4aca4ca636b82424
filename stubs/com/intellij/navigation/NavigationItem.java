/* Stand-in for the IDE platform's NavigationItem: something with a name to go to. */
package com.intellij.navigation;

/**
 * An element known by a name.
 */
public interface NavigationItem {
    /**
     * Returns the name.
     */
    String getName();
}
