/* Stand-in for the ArkTS language plugin's tree: a class or struct. */
package com.huawei.ace.language.psi.query;

import com.intellij.psi.PsiElement;

/**
 * A class or struct.
 */
public interface JavaScriptClass extends PsiElement {
}
