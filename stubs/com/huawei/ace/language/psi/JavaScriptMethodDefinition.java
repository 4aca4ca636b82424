/* Stand-in for the ArkTS language plugin's tree: a method: its name, parameter list, return type and body. */
package com.huawei.ace.language.psi;

import com.huawei.ace.language.psi.query.JavaScriptFunction;
import com.intellij.psi.impl.TreeElement;

/**
 * A method: its name, parameter list, return type and body.
 */
public class JavaScriptMethodDefinition extends TreeElement implements JavaScriptPsiElement, JavaScriptFunction {
}
