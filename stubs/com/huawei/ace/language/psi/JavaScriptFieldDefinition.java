/* Stand-in for the ArkTS language plugin's tree: a field: its name, type annotation and initializer. */
package com.huawei.ace.language.psi;

import com.intellij.psi.impl.TreeElement;

/**
 * A field: its name, type annotation and initializer.
 */
public class JavaScriptFieldDefinition extends TreeElement implements JavaScriptPsiElement, JavaScriptField {
}
