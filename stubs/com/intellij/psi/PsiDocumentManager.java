/* Stand-in for the IDE platform's PsiDocumentManager: joins files and their documents. */
package com.intellij.psi;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;

/**
 * Joins a file's tree and the document of its text.
 */
public class PsiDocumentManager {
    private static final PsiDocumentManager INSTANCE = new PsiDocumentManager();

    /**
     * Returns the manager.
     */
    public static PsiDocumentManager getInstance(Project project) {
        return INSTANCE;
    }

    /**
     * Returns the document of the file's text.
     */
    public Document getDocument(PsiFile file) {
        return file.getDocument();
    }

    /**
     * Returns the file whose text the document holds.
     */
    public PsiFile getPsiFile(Document document) {
        return document.getPsiFile();
    }
}
