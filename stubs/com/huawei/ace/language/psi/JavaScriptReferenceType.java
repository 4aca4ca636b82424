/* Stand-in for the ArkTS language plugin's tree: a named type that is not a primitive keyword, holding its identifier. */
package com.huawei.ace.language.psi;

import com.intellij.psi.impl.TreeElement;

/**
 * A named type that is not a primitive keyword, holding its identifier.
 */
public class JavaScriptReferenceType extends TreeElement implements JavaScriptPsiElement {
}
