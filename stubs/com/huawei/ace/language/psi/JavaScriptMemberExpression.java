/* Stand-in for the ArkTS language plugin's tree: an object and the member name after its dot; a chain nests. */
package com.huawei.ace.language.psi;

import com.intellij.psi.impl.TreeElement;

/**
 * An object and the member name after its dot; a chain nests.
 */
public class JavaScriptMemberExpression extends TreeElement implements JavaScriptPsiElement {
}
