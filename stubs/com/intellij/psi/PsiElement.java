/* Stand-in for the IDE platform's PsiElement: a node of a file's syntax tree. */
package com.intellij.psi;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;

/**
 * A node of a file's syntax tree; leaves hold the tokens.
 */
public interface PsiElement {
    /**
     * Returns the node's text.
     */
    String getText();

    /**
     * Returns the node's offsets in its file.
     */
    TextRange getTextRange();

    /**
     * Returns the enclosing node, or null for a file.
     */
    PsiElement getParent();

    /**
     * Returns the node before this one in its parent, or null for a first child.
     */
    PsiElement getPrevSibling();

    /**
     * Returns all children, leaves included.
     */
    PsiElement[] getChildren();

    /**
     * Returns the file that holds the node.
     */
    PsiFile getContainingFile();

    /**
     * Returns the project of the node's file.
     */
    Project getProject();
}
