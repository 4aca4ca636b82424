/* Stand-in for the IDE platform's FileEditorManager: a project's open editors and the focused one. */
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.impl.EditorHistoryManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The files open in the project's editors, in opening order, and the file of the focused editor.
 */
public class FileEditorManager {
    private final Project project;
    private final Set<VirtualFile> openFiles = new LinkedHashSet<>();
    private VirtualFile selectedFile;

    private FileEditorManager(Project project) {
        this.project = project;
    }

    /**
     * Returns the project's editors.
     */
    public static FileEditorManager getInstance(Project project) {
        return project.getService(FileEditorManager.class, FileEditorManager::new);
    }

    /**
     * Returns every open file, in opening order.
     */
    public synchronized VirtualFile[] getOpenFiles() {
        return openFiles.toArray(new VirtualFile[0]);
    }

    /**
     * Returns the file of the focused editor, if any.
     */
    public synchronized VirtualFile[] getSelectedFiles() {
        return selectedFile == null ? new VirtualFile[0] : new VirtualFile[] {selectedFile};
    }

    /**
     * Opens the file, loading its tree, and records it in the history; with focus it becomes the
     * selected file.
     */
    public synchronized void openFile(VirtualFile file, boolean focusEditor) {
        PsiManager.getInstance(project).findFile(file);
        openFiles.add(file);
        EditorHistoryManager.getInstance(project).fileOpened(file);
        if (focusEditor) {
            selectedFile = file;
        }
    }

    /**
     * Returns the editor on the selected file's document, or null when no file is selected or it
     * has no tree.
     */
    public synchronized Editor getSelectedTextEditor() {
        PsiFile psiFile = selectedFile == null ? null : PsiManager.getInstance(project).findFile(selectedFile);
        return psiFile == null ? null : new Editor(PsiDocumentManager.getInstance(project).getDocument(psiFile));
    }
}
