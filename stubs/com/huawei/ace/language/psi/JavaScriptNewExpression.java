/* Stand-in for the ArkTS language plugin's tree: a new expression, holding the created class's identifier and the arguments. */
package com.huawei.ace.language.psi;

import com.intellij.psi.impl.TreeElement;

/**
 * A new expression, holding the created class's identifier and the arguments.
 */
public class JavaScriptNewExpression extends TreeElement implements JavaScriptPsiElement {
}
