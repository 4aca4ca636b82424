/* Stand-in for the ArkTS language plugin's tree: a local name that an import declares. */
package com.huawei.ace.language.psi;

import com.intellij.psi.impl.TreeElement;

/**
 * A local name that an import declares.
 */
public class JavaScriptImportedBinding extends TreeElement implements JavaScriptPsiElement {
}
