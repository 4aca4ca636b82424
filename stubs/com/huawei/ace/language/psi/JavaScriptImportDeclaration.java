/* Stand-in for the ArkTS language plugin's tree: an import statement, from import to its module path and semicolon. */
package com.huawei.ace.language.psi;

import com.intellij.psi.impl.TreeElement;

/**
 * An import statement, from import to its module path and semicolon.
 */
public class JavaScriptImportDeclaration extends TreeElement implements JavaScriptPsiElement {
}
