/* Stand-in for the ArkTS language plugin's tree: the colon and type of a parameter, field, variable or return. */
package com.huawei.ace.language.psi;

import com.intellij.psi.impl.TreeElement;

/**
 * The colon and type of a parameter, field, variable or return.
 */
public class JavaScriptTypeAnnotation extends TreeElement implements JavaScriptPsiElement {
}
