/* Stand-in for the ArkTS language plugin's tree: an expression statement other than a declaration. */
package com.huawei.ace.language.psi;

import com.intellij.psi.impl.TreeElement;

/**
 * An expression statement other than a declaration.
 */
public class JavaScriptExpressionStatement extends TreeElement implements JavaScriptPsiElement {
}
