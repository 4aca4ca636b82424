/* Stand-in for the IDE platform's PsiComment: a leaf holding one comment. */
package com.intellij.psi;

import com.intellij.psi.impl.TreeElement;

/**
 * A line or block comment.
 */
public class PsiComment extends TreeElement {
}
