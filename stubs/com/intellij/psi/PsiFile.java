/* Stand-in for the IDE platform's PsiFile: the root of a parsed file's tree. */
package com.intellij.psi;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.impl.TreeElement;

/**
 * A parsed file: the root of its tree. It is its own containing file and has no parent.
 */
public class PsiFile extends TreeElement {
    private final Project project;
    private final VirtualFile virtualFile;
    private final String text;
    private final Document document;

    /**
     * Creates the file's root over its text, to be filled by a parser.
     */
    public PsiFile(Project project, VirtualFile virtualFile, String text) {
        this.project = project;
        this.virtualFile = virtualFile;
        this.text = text;
        this.document = new Document(text, this);
        setRange(0, text.length());
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public Project getProject() {
        return project;
    }

    /**
     * Returns the leaf holding the offset, or null outside the text.
     */
    public PsiElement findElementAt(int offset) {
        return findLeafAt(offset);
    }

    /**
     * Returns the file's name.
     */
    public String getName() {
        return virtualFile.getName();
    }

    /**
     * Returns the file on disk.
     */
    public VirtualFile getVirtualFile() {
        return virtualFile;
    }

    /**
     * Returns the document of the file's text.
     */
    public Document getDocument() {
        return document;
    }
}
