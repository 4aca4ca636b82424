/* Stand-in for the IDE platform's GlobalSearchScope: the files a search looks at. */
package com.intellij.psi.search;

import com.intellij.openapi.project.Project;

/**
 * The files a search looks at; this stand-in knows only the whole project.
 */
public class GlobalSearchScope {
    private GlobalSearchScope() {
    }

    /**
     * Returns the scope of all the project's files.
     */
    public static GlobalSearchScope allScope(Project project) {
        return new GlobalSearchScope();
    }
}
