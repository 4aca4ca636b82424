/* Stand-in for the IDE platform's PsiWhiteSpace: a leaf of whitespace. */
package com.intellij.psi;

import com.intellij.psi.impl.TreeElement;

/**
 * A run of whitespace.
 */
public class PsiWhiteSpace extends TreeElement {
}
