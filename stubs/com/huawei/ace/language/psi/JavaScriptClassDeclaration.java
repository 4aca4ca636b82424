/* Stand-in for the ArkTS language plugin's tree: a class or struct declaration. */
package com.huawei.ace.language.psi;

import com.huawei.ace.language.ArkTSParser;
import com.huawei.ace.language.psi.query.JavaScriptClass;
import com.intellij.navigation.NavigationItem;
import com.intellij.psi.impl.TreeElement;

import java.util.List;

/**
 * A class or struct, from its first decorator or modifier to its closing brace. Its direct children
 * are the header's tokens, the leaf "{", one class element per member and the leaf "}".
 */
public class JavaScriptClassDeclaration extends TreeElement implements JavaScriptPsiElement, JavaScriptClass,
        NavigationItem {
    @Override
    public String getName() {
        List<JavaScriptIdentifierName> names = ArkTSParser.declaredNames(this);
        return names.isEmpty() ? null : names.get(0).getText();
    }
}
