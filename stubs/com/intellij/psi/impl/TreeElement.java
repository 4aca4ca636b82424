/* Stand-in for the IDE platform's tree: the node behind every PsiElement of these stand-ins. */
package com.intellij.psi.impl;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import java.util.ArrayList;
import java.util.List;

/**
 * A node over a span of its file's text. A leaf is given its span; any other node spans its
 * children.
 */
public class TreeElement implements PsiElement {
    private final List<TreeElement> children = new ArrayList<>();
    private TreeElement parent;
    private int startOffset;
    private int endOffset;

    /**
     * Makes this node a leaf over the offsets from start to end.
     */
    public TreeElement setRange(int start, int end) {
        startOffset = start;
        endOffset = end;
        return this;
    }

    /**
     * Adds the nodes as the last children, in order, and spans all children.
     */
    public void addChildren(List<TreeElement> nodes) {
        for (TreeElement node : nodes) {
            node.parent = this;
            children.add(node);
        }
        if (!children.isEmpty()) {
            setRange(children.get(0).startOffset, children.get(children.size() - 1).endOffset);
        }
    }

    @Override
    public String getText() {
        return getContainingFile().getText().substring(startOffset, endOffset);
    }

    @Override
    public TextRange getTextRange() {
        return new TextRange(startOffset, endOffset);
    }

    @Override
    public PsiElement getParent() {
        return parent;
    }

    @Override
    public PsiElement getPrevSibling() {
        int index = parent == null ? -1 : parent.children.indexOf(this);
        return index > 0 ? parent.children.get(index - 1) : null;
    }

    @Override
    public PsiElement[] getChildren() {
        return children.toArray(new PsiElement[0]);
    }

    @Override
    public PsiFile getContainingFile() {
        TreeElement root = this;
        while (root.parent != null) {
            root = root.parent;
        }
        return root instanceof PsiFile ? (PsiFile) root : null;
    }

    @Override
    public Project getProject() {
        return getContainingFile().getProject();
    }

    /**
     * Returns the leaf holding the offset, or null when the node does not hold it.
     */
    protected PsiElement findLeafAt(int offset) {
        if (!getTextRange().contains(offset)) {
            return null;
        }
        for (TreeElement child : children) {
            if (child.getTextRange().contains(offset)) {
                return child.findLeafAt(offset);
            }
        }
        return this;
    }
}
