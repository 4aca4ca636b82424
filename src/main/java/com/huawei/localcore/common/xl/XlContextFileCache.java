package com.huawei.localcore.common.xl;

import com.huawei.localcore.common.model.Context;
import com.intellij.psi.PsiElement;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the definitions that elements resolve to, filled by XlContextBackgroundQueue, so that a
 * later request finds them without resolving again.
 */
public abstract class XlContextFileCache {
    private final Map<PsiElement, PsiElement> definitions = new ConcurrentHashMap<>();

    /**
     * Returns the context of the element.
     */
    protected abstract Context translate(PsiElement element);

    /**
     * Returns the element's definition, or null.
     */
    protected abstract PsiElement resolve(PsiElement element);

    /**
     * Returns the element classes that the queue resolves in a whole file.
     */
    protected abstract List<Class> getResolveType();

    /**
     * Tells whether the element's definition is cached.
     */
    public boolean checkContains(PsiElement element) {
        return definitions.containsKey(element);
    }

    /**
     * Returns the element's cached definition, or null.
     */
    public PsiElement getCacheClass(PsiElement element) {
        return definitions.get(element);
    }

    void put(PsiElement element, PsiElement definition) {
        definitions.put(element, definition);
    }
}
