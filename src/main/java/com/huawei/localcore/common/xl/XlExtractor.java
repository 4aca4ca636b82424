package com.huawei.localcore.common.xl;

import com.huawei.localcore.common.intention.TaskCharacteristics;
import com.huawei.localcore.common.model.Context;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiFile;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Gathers the cross-file context of a completion request for one language.
 */
public interface XlExtractor {
    /**
     * Returns the definitions that the lines from startLine to endLine use.
     */
    String getDefinitionContext(Project project, @NotNull PsiFile currentFile, int startLine, int endLine,
            boolean includeComment, boolean includeBody, boolean includeOtherFiles, boolean includeLibrary);

    /**
     * Returns the text from the offset to the end of the enclosing function, and the rest of the file.
     */
    Pair<String, String> getBelowTextForFunctionCompletion(@NotNull PsiFile psiFile, int offset);

    /**
     * Returns the contexts of the definitions that the code at the offset depends on, each with the
     * kinds of context it stands for.
     */
    List<Pair<Context, List<String>>> getContextInProject(Project project, @NotNull PsiFile currentFile, int offset,
            TaskCharacteristics characteristics, List<String> contextTypeList, XlContextFileCache cache);
}
