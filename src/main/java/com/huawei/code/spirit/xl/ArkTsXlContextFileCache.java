/*
 * Adapts XlContextFileCache to ArkTS: getResolveType names the two node kinds to resolve,
 * identifier names and type references, and resolve maps each one to its definition through
 * LSPRefactorUtil.
 */
package com.huawei.code.spirit.xl;

import com.huawei.ace.language.psi.JavaScriptIdentifierName;
import com.huawei.ace.language.psi.JavaScriptReferenceType;
import com.huawei.ace.refactor.LSPRefactorUtil;
import com.huawei.localcore.common.model.Context;
import com.huawei.localcore.common.xl.XlContextFileCache;
import com.intellij.psi.PsiElement;

import java.util.List;

public class ArkTsXlContextFileCache extends XlContextFileCache {
    private static final List<Class> types = List.of(JavaScriptIdentifierName.class, JavaScriptReferenceType.class);

    @Override
    protected Context translate(PsiElement element) {
        return null;
    }

    @Override
    protected PsiElement resolve(PsiElement element) {
        return LSPRefactorUtil.getDefinitionElement(element);
    }

    @Override
    protected List<Class> getResolveType() {
        return types;
    }
}
