/* Stand-in for the ArkTS language plugin's tree: a block body in braces. */
package com.huawei.ace.language.psi;

import com.intellij.psi.impl.TreeElement;

/**
 * A block body in braces.
 */
public class JavaScriptBlockStatement extends TreeElement implements JavaScriptPsiElement {
}
