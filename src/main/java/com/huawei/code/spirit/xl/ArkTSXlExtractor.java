/*
 * Supplies cross-file context for code completion in ets, ts and js files in the IDE.
 * getContextInProject finds the class, method or function around the cursor offset. It collects
 * identifiers and parameter type references there and resolves them through an ArkTSResolveTool
 * bound to the shared XlContextFileCache. Resolved classes and functions become Context entries,
 * kept within a token budget. getBelowTextForFunctionCompletion splits the text after the cursor
 * at the end of the enclosing function or arrow-function holder, while static helpers gather class
 * contexts from open, selected or recently edited files.
 */
package com.huawei.code.spirit.xl;

import com.huawei.ace.language.psi.JavaScriptArrowFunction;
import com.huawei.ace.language.psi.JavaScriptBlockStatement;
import com.huawei.ace.language.psi.JavaScriptField;
import com.huawei.ace.language.psi.JavaScriptIdentifierName;
import com.huawei.ace.language.psi.JavaScriptMethodDefinition;
import com.huawei.ace.language.psi.JavaScriptParameterList;
import com.huawei.ace.language.psi.JavaScriptPsiElement;
import com.huawei.ace.language.psi.JavaScriptReferenceType;
import com.huawei.ace.language.psi.JavaScriptVariableStatement;
import com.huawei.ace.language.psi.query.JavaScriptClass;
import com.huawei.ace.language.psi.query.JavaScriptFunction;
import com.huawei.code.spirit.utils.ArkTSPsiUtils;
import com.huawei.localcore.common.intention.TaskCharacteristics;
import com.huawei.localcore.common.model.Context;
import com.huawei.localcore.common.util.GlobalConstants;
import com.huawei.localcore.common.xl.XlContextFileCache;
import com.huawei.localcore.common.xl.XlExtractor;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.impl.EditorHistoryManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiType;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArkTSXlExtractor implements XlExtractor {
    private static final Logger log = LoggerFactory.getLogger(ArkTSXlExtractor.class);
    private static final String KEY_CONTEXT_IN_DEPENDENCY = "contextInDependency";
    private static final String KEY_CONTEXT_IN_OTHER_WINDOW = "contextInOtherWindow";
    private static final String KEY_CONTEXT_IN_OPENED_WINDOW = "contextInOpened";
    private static final String KEY_CONTEXT_IN_EDITED = "contextInEdited";
    /**
     * Matched against VirtualFile.getExtension(), which has no leading dot; the lookup is
     * case-sensitive, so an upper-case extension is not matched.
     */
    private static final Set<String> ARK_TS_FILE_EXTENSION = new HashSet<>(Arrays.asList(
            "ets", "ts", "js"));
    /**
     * Passed as the file limit both to ArkTSResolveTool and to
     * ArkTSPsiUtils.getDocumentCandidates.
     */
    private static final int MAX_DEPENDENCY_FILE_NUM = 30;
    /**
     * getContextInFiles reads at most this many files, taken from the end of the array it is
     * given.
     */
    private static final int FILE_LIMIT_NUM = 10;

    @Override
    public String getDefinitionContext(Project project, @NotNull PsiFile currentFile, int startLine, int endLine,
            boolean includeComment,
            boolean includeBody, boolean includeOtherFiles,
            boolean includeLibrary) {
        return null;
    }

    @Override
    public Pair<String, String> getBelowTextForFunctionCompletion(@NotNull PsiFile psiFile, int offset) {
        // The whole split runs in one read action because it walks the PSI tree and reads the file
        // text.
        return ReadAction.compute(() -> {
            PsiElement currentElement = psiFile.findElementAt(offset);
            // 函数或者块结尾
            JavaScriptFunction parentMethod = PsiTreeUtil.getParentOfType(currentElement, JavaScriptFunction.class);
            // tr is the range whose end offset splits the text; the arrow-function check below
            // runs second and overrides the function range when it finds a holder.
            TextRange tr = null;
            if (parentMethod != null) {
                // For a regular function the split point widens to the nearest
                // JavaScriptPsiElement ancestor, so the text is cut at that ancestor's end rather
                // than at the function's own closing brace.
                JavaScriptPsiElement parentElement = PsiTreeUtil.getParentOfType(parentMethod,
                        JavaScriptPsiElement.class);
                if (parentElement != null) {
                    tr = parentElement.getTextRange();
                } else {
                    tr = parentMethod.getTextRange();
                }
            }
            // 箭头函数结尾
            PsiElement javaScriptArrowFunction = PsiTreeUtil.getParentOfType(currentElement,
                    JavaScriptArrowFunction.class);
            // An arrow function kept in a class field, or else in a variable statement, is cut at
            // the end of that holder; if neither holder exists, any range chosen above stays.
            if (javaScriptArrowFunction != null) {
                JavaScriptField javaScriptField = PsiTreeUtil.getParentOfType(currentElement, JavaScriptField.class);
                if (javaScriptField != null) {
                    tr = javaScriptField.getTextRange();
                } else {
                    JavaScriptVariableStatement javaScriptVariableStmt = PsiTreeUtil.getParentOfType(currentElement,
                            JavaScriptVariableStatement.class);
                    if (javaScriptVariableStmt != null) {
                        tr = javaScriptVariableStmt.getTextRange();
                    }
                }
            }
            // With no enclosing function or holder, both parts are empty.
            if (tr == null) {
                return Pair.create("", "");
            }
            // Example: for text "f(){a}\nb", offset 4 and a range ending at 6, the inside part is
            // "a}" and the outside part is "\nb" reduced to "b".
            String belowTextInCurrentFunc = psiFile.getText().substring(offset, tr.getEndOffset());
            // stripStart drops only leading newline characters; spaces and tabs before the next
            // code are kept.
            String belowTextOutOfCurrentFunc = StringUtils.stripStart(
                    psiFile.getText().substring(tr.getEndOffset()), "\n");
            return Pair.create(belowTextInCurrentFunc, belowTextOutOfCurrentFunc);
        });
    }

    @Override
    public List<Pair<Context, List<String>>> getContextInProject(Project project, @NotNull PsiFile currentFile,
            int offset, TaskCharacteristics characteristics, List<String> contextTypeList, XlContextFileCache cache) {
        // Any exception during extraction is logged at info level and turns into an empty list, so
        // completion goes on without cross-file context.
        try {
            List<Context> contextInDependencyList = getDependencyContextV3(currentFile, project, offset, cache);
            List<Pair<Context, List<String>>> candidates = new ArrayList<>();
            int xlContextLength = 0;
            // Contexts are admitted in extraction order, and the first one that would push the
            // running total past the limit ends the loop, so later, shorter contexts are dropped
            // too. Example: limit 100 and lengths 40, 50, 20 admit the first two (90), then 110
            // would exceed it and the loop stops.
            for (Context context : contextInDependencyList) {
                if (xlContextLength + context.getContextLength() > GlobalConstants.getMaxXlContextTokenNum()) {
                    break;
                }
                // The tag list is copied into an ArrayList so it is mutable, unlike the List.of
                // value.
                candidates.add(new Pair<>(context, new ArrayList<>(List.of(KEY_CONTEXT_IN_DEPENDENCY))));
                xlContextLength += context.getContextLength();
            }
            // After reversing, the contexts admitted first come last in the returned list.
            Collections.reverse(candidates);
            return candidates;
        } catch (Exception e) {
            log.info("Exception happened when extracting crossfile contexts:", e);
            return new ArrayList<>();
        }
    }

    // 在PsiFile中获取当前的方法，offset决定选中哪个方法
    private JavaScriptFunction getCurrentFunction(PsiFile currentFile, int offset) {
        // findChildrenOfType visits descendants parent before child, so the first match is the
        // outermost function containing the offset; TextRange.contains excludes the end offset.
        Collection<JavaScriptFunction> functions = PsiTreeUtil.findChildrenOfType(currentFile,
                JavaScriptFunction.class);
        for (JavaScriptFunction function : functions) {
            if (function.getTextRange().contains(offset)) {
                return function;
            }
        }
        return null;
    }

    /**
     * Same outermost-first rule; methods of classes nested in this class are also candidates.
     */
    private JavaScriptMethodDefinition getCurrentMethod(JavaScriptClass currentClass, int offset) {
        Collection<JavaScriptMethodDefinition> methods = PsiTreeUtil.findChildrenOfType(currentClass,
                JavaScriptMethodDefinition.class);
        for (JavaScriptMethodDefinition method : methods) {
            if (method.getTextRange().contains(offset)) {
                return method;
            }
        }
        return null;
    }

    /**
     * Any class in the file counts, including one nested inside a function, and the outermost one
     * containing the offset wins.
     */
    private JavaScriptClass getCurrentClass(PsiFile currentFile, int offset) {
        Collection<JavaScriptClass> allClasses = PsiTreeUtil.findChildrenOfType(currentFile, JavaScriptClass.class);
        for (JavaScriptClass clazz : allClasses) {
            if (clazz.getTextRange().contains(offset)) {
                return clazz;
            }
        }
        return null;
    }

    // 解析当前光标所处的函数和类，以及获取上下文范围
    private List<Context> getDependencyContextV3(PsiFile currentFile, Project currentProject, int offset,
            XlContextFileCache cache) {
        // A new resolve tool is built per call, while the cache object passed in is shared across
        // calls.
        ArkTSResolveTool resolveTool = new ArkTSResolveTool(MAX_DEPENDENCY_FILE_NUM, currentFile, currentProject,
                cache);
        // 获取当前的类，如果能拿到，则获取
        JavaScriptClass currentClass = ReadAction.compute(() -> this.getCurrentClass(currentFile, offset));
        List<PsiElement> allContext = new ArrayList<>();
        // Inside a class, dependencies come from the method under the cursor plus every field
        // found under the class, nested ones included; outside a class, only the enclosing
        // function is scanned.
        if (currentClass != null) {
            // 通过类获取方法，只解析光标所在方法处的内容
            JavaScriptMethodDefinition currentMethod = ReadAction.compute(() -> this.getCurrentMethod(currentClass,
                    offset));
            if (currentMethod != null) {
                allContext.addAll(ReadAction.compute(() -> this.getDependentInFunction(currentMethod, resolveTool)));
            }
            List<JavaScriptField> fields = ReadAction.compute(() -> PsiTreeUtil.findChildrenOfType(currentClass,
                    JavaScriptField.class).stream().collect(Collectors.toList()));
            for (JavaScriptField field : fields) {
                allContext.addAll(ReadAction.compute(() -> this.getDependentNormal(field, resolveTool)));
            }
        } else {
            // 获取所在方法处
            JavaScriptFunction currentFunction = ReadAction.compute(() -> this.getCurrentFunction(currentFile, offset));
            if (currentFunction != null) {
                allContext.addAll(ReadAction.compute(() -> this.getDependentInFunction(currentFunction, resolveTool)));
            }
        }
        List<Context> ret = new ArrayList<>();
        // Resolved elements that are neither classes nor functions are dropped; classes expand
        // through visitElementsFindClass, functions through getContextByFunction, and null
        // function contexts are skipped.
        for (PsiElement element : allContext) {
            if (element instanceof JavaScriptClass) {
                ret.addAll(ReadAction.compute(() -> visitElementsFindClass(element)));
            } else if (element instanceof JavaScriptFunction) {
                // 函数, 查找这个函数
                Context context = ReadAction.compute(
                        () -> ArkTSPsiUtils.getContextByFunction((JavaScriptFunction)element));
                if (context != null) {
                    ret.add(context);
                }
            }
        }
        return ret;
    }

    private List<PsiElement> getDependentInFunction(PsiElement function, ArkTSResolveTool tool) {
        List<PsiElement> ret = new ArrayList<>();
        // findChildOfType returns the first match in tree order, which is the function's own
        // parameter list and body, as these come before any nested function's.
        JavaScriptParameterList parameters = PsiTreeUtil.findChildOfType(function, JavaScriptParameterList.class);
        JavaScriptBlockStatement methodBlock = PsiTreeUtil.findChildOfType(function, JavaScriptBlockStatement.class);
        if (parameters != null) {
            ret.addAll(getDependentInParas(parameters, tool));
        }
        if (methodBlock != null) {
            ret.addAll(getDependentNormal(methodBlock, tool));
        }
        return ret;
    }

    private List<PsiElement> getDependentInParas(JavaScriptParameterList parameter, ArkTSResolveTool tool) {
        if (parameter == null) {
            return new ArrayList<>();
        }
        // Only type references in the parameter list are resolved; parameter names and default
        // values are not collected here.
        List<PsiElement> types = PsiTreeUtil.findChildrenOfType(parameter, JavaScriptReferenceType.class)
                .stream().collect(Collectors.toList());
        return tool.resolveElements(types);
    }

    private List<PsiElement> getDependentNormal(PsiElement element, ArkTSResolveTool tool) {
        if (element == null) {
            return new ArrayList<>();
        }
        // Every identifier-name node anywhere under the element is handed to resolveElements.
        List<PsiElement> identifiers = PsiTreeUtil.findChildrenOfType(element,
                JavaScriptIdentifierName.class).stream().collect(Collectors.toList());
        return tool.resolveElements(identifiers);
    }

    public static List<Context> getDependencyContextV2(@NotNull Project project, @NotNull PsiFile psiFile, int offset,
            boolean includeComments) {
        List<Context> contextInDependency = new ArrayList<>();
        // A file with no imports yields no dependency context.
        if (!ArkTSPsiUtils.hasImportInFile(psiFile)) {
            return contextInDependency;
        }
        // The candidate classes come from ArkTSPsiUtils with the dependency file limit, and each
        // one expands into its class contexts.
        List<JavaScriptClass> refClasses = ArkTSPsiUtils.getDocumentCandidates(
                project, psiFile, MAX_DEPENDENCY_FILE_NUM);
        if (refClasses.isEmpty()) {
            return contextInDependency;
        }
        for (JavaScriptClass refClass : refClasses) {
            contextInDependency.addAll(visitElementsFindClass(refClass));
        }
        return contextInDependency;
    }

    public static List<Context> getOpenedFilesContext(Project project, PsiFile currentFile, boolean includeComments) {
        VirtualFile[] openedFiles = getOpenedActivatedFiles(project);
        return getContextInFiles(project, currentFile, openedFiles, includeComments);
    }

    public static VirtualFile[] getOpenedActivatedFiles(Project project) {
        // getOpenFiles covers the files open in every editor, then non-ArkTS files are removed.
        return filterOutNonArkTSFiles(FileEditorManager.getInstance(project).getOpenFiles());
    }

    public static List<Context> getRecentlyEditedFilesContext(Project project, PsiFile currentFile,
            boolean includeComments) {
        VirtualFile[] recentlyEditedFiles = getRecentlyEditedFiles(project);
        return getContextInFiles(project, currentFile, recentlyEditedFiles, includeComments);
    }

    public static VirtualFile[] getRecentlyEditedFiles(Project project) {
        // Files come from the editor history, filtered to ArkTS extensions.
        return filterOutNonArkTSFiles(EditorHistoryManager.getInstance(project).getFiles());
    }

    public static List<Context> getOtherWindowsFileContext(Project project, PsiFile currentFile,
            boolean includeComments) {
        VirtualFile[] openedInactiveFiles = getOpenedInactiveFiles(project);
        return getContextInFiles(project, currentFile, openedInactiveFiles, includeComments);
    }

    public static VirtualFile[] getOpenedInactiveFiles(Project project) {
        // Uses the files currently selected in the editor windows, filtered to ArkTS extensions.
        return filterOutNonArkTSFiles(FileEditorManager.getInstance(project).getSelectedFiles());
    }

    public static VirtualFile[] filterOutNonArkTSFiles(VirtualFile[] fileList) {
        // An extensionless file yields a null extension, which the set never contains, so such
        // files are dropped.
        return Arrays.stream(fileList).filter(virtualFile -> ARK_TS_FILE_EXTENSION.contains(virtualFile.getExtension()))
                .toArray(VirtualFile[]::new);
    }

    public static boolean isArkTSFile(String ext) {
        return ARK_TS_FILE_EXTENSION.contains(ext);
    }

    public static PsiClass findPsiClassByPsiType(Project project, PsiType psiType) {
        String typeName = psiType.getCanonicalText();
        // Looks up a Java class by the type's canonical text across the project and its libraries.
        return JavaPsiFacade.getInstance(project).findClass(typeName, GlobalSearchScope.allScope(project));
    }

    /**
     * Counts each file across all inner lists, ranks by count descending and returns up to
     * maxReturnNum files with at least minOccurrence hits. Example: [[A,B],[A],[A,C,B]] gives A=3,
     * B=2, C=1; with max 2 and min 2 the result is [A,B]. Order among equal counts is not fixed.
     */
    public static VirtualFile[] findMostFrequent(List<List<VirtualFile>> list, int maxReturnNum, int minOccurrence,
            boolean withInTest) {
        Map<VirtualFile, Integer> map = new HashMap<>();
        for (List<VirtualFile> innerList : list) {
            for (VirtualFile s : innerList) {
                // When tests are excluded, any file whose name contains "test" in any letter case
                // is skipped and not counted.
                if (!withInTest && s.getName().toLowerCase(Locale.ROOT).contains("test")) {
                    continue;
                }
                map.put(s, map.getOrDefault(s, 0) + 1);
            }
        }
        List<Map.Entry<VirtualFile, Integer>> entries = new ArrayList<>(map.entrySet());
        entries.sort(Map.Entry.<VirtualFile, Integer>comparingByValue().reversed());
        List<VirtualFile> result = new ArrayList<>();
        // Entries are sorted descending, so the first entry below minOccurrence ends the loop;
        // every later entry has a count no higher.
        for (int i = 0; i < maxReturnNum && i < entries.size() && entries.get(i).getValue() >= minOccurrence; i++) {
            result.add(entries.get(i).getKey());
        }
        return result.toArray(new VirtualFile[0]);
    }

    /**
     * Collects the class contexts of the last files in the given list, skipping the current file.
     */
    public static List<Context> getContextInFiles(Project project, PsiFile currentFile, VirtualFile[] files,
            boolean includeComments) {
        List<Context> contextInFiles = new ArrayList<>();
        PsiManager psiManager = PsiManager.getInstance(project);
        VirtualFile[] lastFiles;
        // Example: 15 files copy indices 5 to 14; ten or fewer are used as given.
        if (files.length > FILE_LIMIT_NUM) {
            lastFiles = new VirtualFile[FILE_LIMIT_NUM];
            System.arraycopy(files, files.length - FILE_LIMIT_NUM, lastFiles, 0, FILE_LIMIT_NUM);
        } else {
            lastFiles = files;
        }
        for (VirtualFile file : lastFiles) {
            // Null entries and files that are no longer valid are skipped.
            if (file == null || !file.isValid()) {
                continue;
            }
            PsiFile psiFile = psiManager.findFile(file);
            // The current file is excluded by identity, along with files that have no PSI.
            if (psiFile == null || psiFile == currentFile) {
                continue;
            }
            contextInFiles.addAll(getContextInFile(psiFile, includeComments));
        }
        return contextInFiles;
    }

    public static List<Context> getContextInFile(PsiFile psiFile, boolean includeComments) {
        // 返回文件中所有类的上下文
        return visitElementsFindClass(psiFile);
    }

    /**
     * A class element yields exactly its own context; any other element yields one context per
     * class found beneath it, nested classes included, in tree order.
     */
    private static List<Context> visitElementsFindClass(PsiElement element) {
        // get class for context extraction
        List<Context> singleElementClasses = new ArrayList<>();
        if (element instanceof JavaScriptClass) {
            singleElementClasses.add(ArkTSPsiUtils.getContextByClass((JavaScriptClass)element));
        } else {
            Collection<JavaScriptClass> containedJsClasses = PsiTreeUtil.findChildrenOfType(
                    element, JavaScriptClass.class);
            for (JavaScriptClass containedJsClass : containedJsClasses) {
                singleElementClasses.add(ArkTSPsiUtils.getContextByClass(containedJsClass));
            }
        }
        return singleElementClasses;
    }

    private static void append(StringBuilder sb, String text) {
        sb.append(text).append('\n');
    }
}
