/* Stand-in for the IDE platform's PsiTreeUtil: walks syntax trees up and down. */
package com.intellij.psi.util;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Finds the ancestors and descendants of a node by their type.
 */
public final class PsiTreeUtil {
    private PsiTreeUtil() {
    }

    /**
     * Returns the nearest ancestor of the type, starting at the parent. A file ends the walk: it is
     * returned when it is of the type, else null is. Null for a null element.
     */
    public static <T extends PsiElement> T getParentOfType(PsiElement element, Class<T> type) {
        for (PsiElement node = element == null ? null : element.getParent(); node != null; node = node.getParent()) {
            if (type.isInstance(node)) {
                return type.cast(node);
            }
            if (node instanceof PsiFile) {
                return null;
            }
        }
        return null;
    }

    /**
     * Returns every descendant of the type, in text order.
     */
    public static <T extends PsiElement> Collection<T> findChildrenOfType(PsiElement element, Class<T> type) {
        return findChildrenOfAnyType(element, type);
    }

    /**
     * Returns every descendant of any of the types, in text order.
     */
    @SafeVarargs
    public static <T extends PsiElement> Collection<T> findChildrenOfAnyType(PsiElement element,
            Class<? extends T>... types) {
        List<T> found = new ArrayList<>();
        if (element != null) {
            collect(element, types, found);
        }
        return found;
    }

    private static <T extends PsiElement> void collect(PsiElement element, Class<? extends T>[] types, List<T> found) {
        for (PsiElement child : element.getChildren()) {
            Arrays.stream(types).filter(type -> type.isInstance(child)).findFirst()
                    .ifPresent(type -> found.add(type.cast(child)));
            collect(child, types, found);
        }
    }

    /**
     * Returns the first descendant of the type in text order, or null.
     */
    public static <T extends PsiElement> T findChildOfType(PsiElement element, Class<T> type) {
        return findChildrenOfType(element, type).stream().findFirst().orElse(null);
    }

    /**
     * Returns the direct children of the type, leaves included, or null when there is none.
     */
    @SuppressWarnings("unchecked")
    public static <T extends PsiElement> T[] getChildrenOfType(PsiElement element, Class<T> type) {
        T[] children = element == null ? null : Arrays.stream(element.getChildren()).filter(type::isInstance)
                .toArray(size -> (T[]) Array.newInstance(type, size));
        return children == null || children.length == 0 ? null : children;
    }
}
