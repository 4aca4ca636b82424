/*
 * Resolves identifiers imported into one ArkTS file to the class or function declaration that
 * encloses their definition in another file of the project content. The constructor first collects
 * the text of every imported binding, so only identifiers whose text matches an import are looked
 * up. A lookup reads the cache when it holds the element, otherwise asks LSP for the definition
 * and queues a background resolve task. The counter, the processed texts and the returned
 * declarations live on the instance and persist across calls, so the budget and the deduplication
 * span every list passed to resolveElements.
 */
package com.huawei.code.spirit.xl;

import com.huawei.ace.language.psi.JavaScriptFunctionDeclaration;
import com.huawei.ace.language.psi.JavaScriptImportedBinding;
import com.huawei.ace.language.psi.query.JavaScriptClass;
import com.huawei.ace.refactor.LSPRefactorUtil;
import com.huawei.localcore.common.xl.XlContextBackgroundQueue;
import com.huawei.localcore.common.xl.XlContextFileCache;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * arkTS类解析，获取该元素所属的类，不是指定查询太远的关联class
 */
public class ArkTSResolveTool {
    private static final Logger log = LoggerFactory.getLogger(ArkTSResolveTool.class);

    // 最多解析的数量
    private int counter;
    /**
     * Texts of elements already attempted; an element is marked before its lookup, so a failed
     * lookup is not retried for any element with the same text.
     */
    private Set<String> hasProcessed;
    /**
     * Declarations already handed out, so each class or function is returned at most once per
     * instance even when several imports resolve into it.
     */
    private Set<PsiElement> returnRecord;

    // 存储from import内容
    private Set<String> importContext;

    // 当前的file
    private PsiFile currentFile;

    // current project
    private Project currentProject;

    // 解析结果缓存
    private XlContextFileCache cache;

    /**
     * resolveNumber is the number of lookup attempts allowed; cache hits and lookups that find
     * nothing use it up as well. Imports are read here, so psiFile must be valid at construction.
     */
    public ArkTSResolveTool(int resolveNumber, PsiFile psiFile, Project project, XlContextFileCache cache) {
        this.counter = resolveNumber;
        hasProcessed = new HashSet<>();
        this.currentFile = psiFile;
        this.currentProject = project;
        this.returnRecord = new HashSet<>();
        this.cache = cache;
        extractImportContext(psiFile);
    }

    /**
     * Matching later is by exact text, so two bindings with the same text are kept once and any
     * element whose text equals an imported name qualifies.
     */
    private void extractImportContext(PsiFile psiFile) {
        this.importContext = new HashSet<>();
        ApplicationManager.getApplication().runReadAction(() -> {
            // 将JavaScriptImportedBinding都存起来
            Collection<JavaScriptImportedBinding> importedBindings =
                    PsiTreeUtil.findChildrenOfAnyType(psiFile, JavaScriptImportedBinding.class);
            for (JavaScriptImportedBinding binding : importedBindings) {
                importContext.add(binding.getText());
            }
        });
    }


    /**
     * 找到元素所属的class 或者 function
     *
     * @param element 当前传入的元素
     * @return 返回的element已经不是当前file下的element了
     */
    public synchronized PsiElement resolveSingleElement(PsiElement element) {
        // 需要进行解析的元素，不能为null 且剩余可解析的个数必须大于零，在import里面的元素才去拉定义，并且不能重复解析
        if (element != null && counter > 0 && importContext.contains(element.getText()) && !hasProcessed.contains(element.getText())) {
            // 计数器--
            counter--;
            // Recorded before the lookup; with a budget of 3, three distinct imported names are
            // tried and a fourth returns null at once.
            hasProcessed.add(element.getText());
            PsiElement sourceElement = null;
            long start = System.currentTimeMillis();

            // A cache hit is used directly; on a miss the LSP result is used for this call and the
            // cache, element and current file are passed to the background queue.
            if (cache != null && cache.checkContains(element)) {
                // 取缓存
                sourceElement = cache.getCacheClass(element);
            } else {
                // 不在缓存里面  通过lsp拉取定义
                sourceElement = LSPRefactorUtil.getDefinitionElement(element);
                if (cache != null) {
                    XlContextBackgroundQueue.addResolveTask(cache, element, currentFile, true);
                }
            }

            // The attempt has already been counted, so a definition that cannot be found still
            // uses up the budget; nothing is logged here.
            if (sourceElement == null) {
                return null;
            }
            // 定义也可能出现在其他file中
            PsiFile newFile = PsiTreeUtil.getParentOfType(sourceElement, PsiFile.class);
            // Cost covers the cache or LSP lookup and finding the definition's file.
            long cost = System.currentTimeMillis() - start;
            // 这里粗粒度的判断文件属于当前project
            if (newFile != null && checkFile(newFile)) {
                JavaScriptClass belongClass = PsiTreeUtil.getParentOfType(sourceElement, JavaScriptClass.class);
                JavaScriptFunctionDeclaration belongFunction = PsiTreeUtil.getParentOfType(sourceElement,
                        JavaScriptFunctionDeclaration.class);
                // An enclosing class wins over a function, so a method definition yields its
                // class; a definition under neither, or one already returned, yields null.
                if (belongClass == null) {
                    if (belongFunction != null && !returnRecord.contains(belongFunction)) {
                        returnRecord.add(belongFunction);
                        return belongFunction;
                    }
                } else {
                    if (!returnRecord.contains(belongClass)) {
                        returnRecord.add(belongClass);
                        return belongClass;
                    }
                }
            }
            // Reached when the definition is in the current file, outside project content, has no
            // enclosing class or function, or was returned before.
            log.info("resolve source class cost {}ms, element {}, file {}", cost, sourceElement, newFile);
            return null;
        }
        return null;
    }


    /**
     * The current file and files without a virtual file give false; other files give true only
     * when ProjectFileIndex places them under the project's content roots.
     */
    private boolean checkFile(PsiFile psiFile) {
        if (psiFile == currentFile || psiFile.getVirtualFile() == null) {
            return false;
        }
        return ProjectFileIndex.getInstance(currentProject).isInContent(psiFile.getVirtualFile());
    }


    /**
     * Resolution runs on its own thread with a 500 ms budget for the whole list; elements resolved
     * before a timeout or failure are still returned, in input order, in a copy that a worker still
     * running after the timeout no longer changes.
     */
    public List<PsiElement> resolveElements(List<PsiElement> elements) {
        long timeout = 500L;
        // Synchronized because the worker adds to it while this thread may copy it right after a
        // timeout.
        List<PsiElement> ret = Collections.synchronizedList(new ArrayList<>());
        // A new executor per call; it is shut down in the finally block whatever the outcome.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // 使用 submit 来提交任务
        Future<?> future = executor.submit(() -> {
            for (PsiElement element : elements) {
                // Each element gets its own read action; resolveSingleElement is synchronized, so
                // calls on one instance run one after another.
                PsiElement res = ReadAction.compute(() -> {
                    return resolveSingleElement(element);
                });
                if (res != null) {
                    ret.add(res);
                }
                // The interrupt is checked only between elements, so a lookup already running is
                // not stopped by this check.
                if (Thread.currentThread().isInterrupted()) {
                    log.warn("time out when resolve arkts elements");
                    break;
                }
            }
        });
        try {
            future.get(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            // Interrupts the worker; timeouts and worker exceptions are not rethrown, and an interrupt
            // of this thread is kept for its caller.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            // Interrupts the worker so it stops after its current element; results already added
            // stay in the list.
            future.cancel(true);
        } finally {
            executor.shutdown();
        }
        return new ArrayList<>(ret);
    }
}
