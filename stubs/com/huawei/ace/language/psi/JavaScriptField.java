/* Stand-in for the ArkTS language plugin's tree: a field of a class. */
package com.huawei.ace.language.psi;

import com.intellij.psi.PsiElement;

/**
 * A field of a class.
 */
public interface JavaScriptField extends PsiElement {
}
