/* Stand-in for the ArkTS language plugin's tree: one class member with its decorators, modifiers and trailing semicolon. */
package com.huawei.ace.language.psi;

import com.intellij.psi.impl.TreeElement;

/**
 * One class member with its decorators, modifiers and trailing semicolon.
 */
public class JavaScriptClassElement extends TreeElement implements JavaScriptPsiElement {
}
