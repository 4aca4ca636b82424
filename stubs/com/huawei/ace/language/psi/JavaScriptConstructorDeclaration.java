/* Stand-in for the ArkTS language plugin's tree: a constructor: its keyword, parameter list and body. */
package com.huawei.ace.language.psi;

import com.huawei.ace.language.psi.query.JavaScriptFunction;
import com.intellij.psi.impl.TreeElement;

/**
 * A constructor: its keyword, parameter list and body.
 */
public class JavaScriptConstructorDeclaration extends TreeElement implements JavaScriptPsiElement, JavaScriptFunction {
}
