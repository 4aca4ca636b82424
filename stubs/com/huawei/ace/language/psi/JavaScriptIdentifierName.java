/* Stand-in for the ArkTS language plugin's tree: an identifier that is not a keyword. */
package com.huawei.ace.language.psi;

import com.intellij.psi.impl.TreeElement;

/**
 * An identifier that is not a keyword.
 */
public class JavaScriptIdentifierName extends TreeElement implements JavaScriptPsiElement {
}
