/* Stand-in for the ArkTS language plugin's tree: a function, method or constructor. */
package com.huawei.ace.language.psi.query;

import com.intellij.psi.PsiElement;

/**
 * A function, method or constructor.
 */
public interface JavaScriptFunction extends PsiElement {
}
