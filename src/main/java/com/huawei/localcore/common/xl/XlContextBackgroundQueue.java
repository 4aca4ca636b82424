package com.huawei.localcore.common.xl;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves elements for the context caches on one background daemon thread, in the order queued.
 */
public final class XlContextBackgroundQueue {
    private static final Logger log = LoggerFactory.getLogger(XlContextBackgroundQueue.class);
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "xl-context-resolve");
        thread.setDaemon(true);
        return thread;
    });

    private XlContextBackgroundQueue() {
    }

    /**
     * Queues a read action that caches the element's definition and, when resolveFile is true, the
     * definition of every element of the file whose class the cache resolves.
     */
    public static void addResolveTask(XlContextFileCache cache, PsiElement element, PsiFile file,
            boolean resolveFile) {
        EXECUTOR.execute(() -> ApplicationManager.getApplication().runReadAction(() -> {
            store(cache, element);
            if (resolveFile) {
                List<Class> types = cache.getResolveType();
                for (PsiElement child : PsiTreeUtil.findChildrenOfType(file, PsiElement.class)) {
                    if (types.stream().anyMatch(type -> type.isInstance(child))) {
                        store(cache, child);
                    }
                }
            }
            log.debug("resolved the elements of {}", file.getName());
        }));
    }

    private static void store(XlContextFileCache cache, PsiElement element) {
        if (!cache.checkContains(element)) {
            PsiElement definition = cache.resolve(element);
            if (definition != null) {
                cache.put(element, definition);
            }
        }
    }
}
