/* Stand-in for the IDE platform's ProjectFileIndex: tells the project's own files. */
package com.intellij.openapi.roots;

import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

/**
 * The index of one project's files.
 */
public class ProjectFileIndex {
    private final Project project;

    private ProjectFileIndex(Project project) {
        this.project = project;
    }

    /**
     * Returns the project's index.
     */
    public static ProjectFileIndex getInstance(Project project) {
        return new ProjectFileIndex(project);
    }

    /**
     * Tells whether the file is the project's own: under its base path and under no oh_modules
     * folder.
     */
    public boolean isInContent(VirtualFile file) {
        return ModuleUtilCore.projectContainsFile(project, file, false);
    }
}
