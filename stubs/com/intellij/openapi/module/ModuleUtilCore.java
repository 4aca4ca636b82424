/* Stand-in for the IDE platform's ModuleUtilCore: tells project files from library files. */
package com.intellij.openapi.module;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

/**
 * Tells where a file lies in a project.
 */
public final class ModuleUtilCore {
    private static final String LIBRARY_FOLDER = "/oh_modules/";

    private ModuleUtilCore() {
    }

    /**
     * Tells whether the file lies under the project's base path, inside an oh_modules folder when
     * isLibraryElement is true, and outside every one when it is false.
     */
    public static boolean projectContainsFile(Project project, VirtualFile file, boolean isLibraryElement) {
        String base = project.getBasePath() + "/";
        String path = file.getPath();
        return path.startsWith(base)
                && path.substring(base.length() - 1).contains(LIBRARY_FOLDER) == isLibraryElement;
    }
}
