/* Stand-in for the ArkTS language plugin's tree: a let, const or var statement, with its modifiers. */
package com.huawei.ace.language.psi;

import com.intellij.psi.impl.TreeElement;

/**
 * A let, const or var statement, with its modifiers.
 */
public class JavaScriptVariableStatement extends TreeElement implements JavaScriptPsiElement {
}
