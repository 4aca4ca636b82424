/* Stand-in for the IDE platform's EditorHistoryManager: the files opened in a project's editors. */
package com.intellij.openapi.fileEditor.impl;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The files opened in the project's editors, least recent first, each once.
 */
public class EditorHistoryManager {
    private final Set<VirtualFile> files = new LinkedHashSet<>();

    /**
     * Returns the project's history.
     */
    public static EditorHistoryManager getInstance(Project project) {
        return project.getService(EditorHistoryManager.class, key -> new EditorHistoryManager());
    }

    /**
     * Returns the opened files, least recent first.
     */
    public synchronized VirtualFile[] getFiles() {
        return files.toArray(new VirtualFile[0]);
    }

    /**
     * Records that the file was opened, so it becomes the most recent.
     */
    public synchronized void fileOpened(VirtualFile file) {
        files.remove(file);
        files.add(file);
    }
}
