/* Stand-in for the ArkTS language plugin's tree: an arrow function: its parameter list, the arrow and its body. */
package com.huawei.ace.language.psi;

import com.intellij.psi.impl.TreeElement;

/**
 * An arrow function: its parameter list, the arrow and its body.
 */
public class JavaScriptArrowFunction extends TreeElement implements JavaScriptPsiElement {
}
