/* Stand-in for the ArkTS language plugin's tree: a parameter list, with its parentheses when it has them. */
package com.huawei.ace.language.psi;

import com.intellij.psi.impl.TreeElement;

/**
 * A parameter list, with its parentheses when it has them.
 */
public class JavaScriptParameterList extends TreeElement implements JavaScriptPsiElement {
}
