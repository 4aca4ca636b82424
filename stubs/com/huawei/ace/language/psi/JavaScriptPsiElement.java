/* Stand-in for the ArkTS language plugin's tree: any node of an ArkTS file below the file itself. */
package com.huawei.ace.language.psi;

import com.intellij.psi.PsiElement;

/**
 * Any node of an ArkTS file below the file itself.
 */
public interface JavaScriptPsiElement extends PsiElement {
}
