/* Stand-in for the ArkTS language plugin's tree: a function statement, from its first modifier to the end of its body. */
package com.huawei.ace.language.psi;

import com.huawei.ace.language.psi.query.JavaScriptFunction;
import com.intellij.psi.impl.TreeElement;

/**
 * A function statement, from its first modifier to the end of its body.
 */
public class JavaScriptFunctionDeclaration extends TreeElement implements JavaScriptPsiElement, JavaScriptFunction {
}
