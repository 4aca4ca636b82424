/*
 * Turns ArkTS/JavaScript PSI into plain-text signatures and finds the class declarations that a
 * file refers to. getDocumentCandidates scans a file's new expressions, member expressions and
 * type annotations, at most 10 of each. It resolves each one to its enclosing class declaration
 * through fetchIdentifiersClasses, and all passes share one name cache that removes duplicates and
 * stops near 30 names. getContextByClass and getContextByFunction pack a class header, field
 * texts, constructor and method signatures and the file path into a Context; fetchFunctionElement
 * removes block statements so bodies are left out. PSI reads are wrapped in ReadAction.compute,
 * and nested read actions are allowed.
 */
package com.huawei.code.spirit.utils;

import com.huawei.ace.language.psi.JavaScriptBlockStatement;
import com.huawei.ace.language.psi.JavaScriptClassDeclaration;
import com.huawei.ace.language.psi.JavaScriptClassElement;
import com.huawei.ace.language.psi.JavaScriptConstructorDeclaration;
import com.huawei.ace.language.psi.JavaScriptFieldDefinition;
import com.huawei.ace.language.psi.JavaScriptIdentifierName;
import com.huawei.ace.language.psi.JavaScriptImportDeclaration;
import com.huawei.ace.language.psi.JavaScriptMemberExpression;
import com.huawei.ace.language.psi.JavaScriptMethodDefinition;
import com.huawei.ace.language.psi.JavaScriptNewExpression;
import com.huawei.ace.language.psi.JavaScriptPsiElement;
import com.huawei.ace.language.psi.JavaScriptTypeAnnotation;
import com.huawei.ace.language.psi.query.JavaScriptClass;
import com.huawei.ace.language.psi.query.JavaScriptFunction;
import com.huawei.ace.refactor.LSPRefactorUtil;
import com.huawei.localcore.common.model.Context;
import com.intellij.navigation.NavigationItem;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VFileProperty;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiPrimitiveType;
import com.intellij.psi.PsiType;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Stack;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArkTSPsiUtils {
    private static final Logger log = LoggerFactory.getLogger(ArkTSPsiUtils.class);

    private final static String OH_MODULE_NAME = "oh_modules";

    /**
     * Takes the leaf at the offset and climbs to the nearest enclosing JavaScriptClass; the result
     * is null when the offset hits no element or lies outside every class.
     */
    public static JavaScriptClass getPsiClass(@NotNull PsiFile psiFile, int offset) {
        PsiElement psiElement = psiFile.findElementAt(offset);
        return PsiTreeUtil.getParentOfType(psiElement, JavaScriptClass.class);
    }

    /**
     * Returns true only when the file name starts with the class name and the file is in the
     * project's content, not treated as a library element.
     */
    public static boolean isProjectFileExcludeLib(@NotNull JavaScriptClassDeclaration psiClass) {

        PsiFile psiFile = psiClass.getContainingFile();
        if (psiFile == null) {
            return false;
        }


        // 类的名字和文件名不匹配
        if (!psiFile.getName().startsWith(Objects.requireNonNull(psiClass.getName()))) {
            return false;
        }

        VirtualFile virtualFile = psiFile.getVirtualFile();
        if (virtualFile == null) {
            return false;
        }

        return ModuleUtilCore.projectContainsFile(psiClass.getProject(), virtualFile, false);
    }

    private static Optional<JavaScriptClassDeclaration> getProjectClass(PsiType psiType) {
        if (psiType instanceof PsiPrimitiveType) {
            return Optional.empty();
        }
        return Optional.empty();
    }

    /**
     * A plain substring test on the whole path, so any directory whose name contains oh_modules
     * counts as a library location.
     */
    private static boolean isUnderLibraryModules(String fileUri) {
        return fileUri.contains(OH_MODULE_NAME);
    }

    private static boolean isUnderSymlink(@NotNull VirtualFile file) {
        return file.is(VFileProperty.SYMLINK);
    }

    /**
     * Rule: the path must contain the project base path; outside oh_modules that is enough; inside
     * oh_modules the file must be a symlink whose canonical target also lies under the base path.
     * Example with base /p: /p/oh_modules/x/a.ets linked to /p/x/a.ets is accepted, while a
     * regular copy is rejected. Any exception is logged and yields false.
     */
    private static boolean isProjectSelfContainedModule(@NotNull Project project, @NotNull VirtualFile currentFile) {
        try {
            String basePath = project.getBasePath();
            String fileUri = currentFile.getPath();

            if (basePath == null || !fileUri.contains(basePath)) {
                return false;
            }

            if (!isUnderLibraryModules(fileUri)) {
                return true;
            }

            if (!isUnderSymlink(currentFile)) {
                return false;
            }

            VirtualFile targetFile = currentFile.getCanonicalFile();
            return targetFile != null && targetFile.getPath().contains(basePath);

        } catch (Exception e) {
            log.error("Module: isProjectSelfContainedModule Error: ", e);
        }
        return false;
    }

    /**
     * Only the fourth Context slot is filled, the same slot getContextByClass uses for methods:
     * the function text with block statements removed, trimmed, with ";" appended. Returns null
     * when that text is blank, for example when the function is itself a block statement.
     */
    public static Context getContextByFunction(JavaScriptFunction function) {

        String signature = fetchFunctionElement(function);
        if (StringUtils.isBlank(signature)) {
            return null;
        }

        return new Context("",
            "",
            "",
            signature.trim() + ";",
            ""
        );
    }

    /**
     * Joins the texts of the class's direct children up to the first child whose text is exactly
     * "{", dropping a whitespace-only piece just before it. For example, children export, space,
     * class, space, Foo, space, { give "export class Foo". With no brace child, every child is
     * joined; with no children, requireNonNull throws; a brace as the first child makes peek throw
     * on the empty stack.
     */
    private static String getClassSignature(JavaScriptClass jsClass) {
        return ReadAction.compute(() -> {
            List<PsiElement> rawElements =
                List.of(Objects.requireNonNull(PsiTreeUtil.getChildrenOfType(jsClass, PsiElement.class)));
            Stack<String> classSignatureStack = new Stack<>();
            for (PsiElement rawElement : rawElements) {
                String text = rawElement.getText();
                if (!text.equals("{")) {
                    classSignatureStack.push(text);
                } else {
                    if (classSignatureStack.peek().trim().equals("")) {
                        classSignatureStack.pop();
                    }
                    break;
                }
            }
            return String.join("", classSignatureStack);
        });
    }

    /**
     * findChildrenOfType searches all descendants, so fields of nested classes are included. Each
     * entry is the full text of the field's enclosing class element, with modifiers and
     * initializer, and entries are joined with newlines.
     */
    public static String getAllFieldsSignature(JavaScriptClass jsClass) {
        return ReadAction.compute(() -> {
            ArrayList<String> fieldSignatures = new ArrayList<>();
            Collection<JavaScriptFieldDefinition> fieldDefinitions =
                PsiTreeUtil.findChildrenOfType(jsClass, JavaScriptFieldDefinition.class);
            for (JavaScriptFieldDefinition definition : fieldDefinitions) {
                String fieldString = getFieldSignature(definition);
                if (!Objects.equals(fieldString, "")) {
                    fieldSignatures.add(fieldString);
                }
            }

            return String.join("\n", fieldSignatures);
        });
    }

    /**
     * Each method contributes its class element text with all block statements removed, trimmed
     * and ended with ";", so a declaration keeps its name, parameters and return type but not its
     * body. Methods of nested classes are also included.
     */
    public static String getAllMethodsSignature(JavaScriptClass jsClass) {
        return ReadAction.compute(() -> {
            ArrayList<String> methodSignatures = new ArrayList<>();
            Collection<JavaScriptMethodDefinition> methodDefinitions =
                PsiTreeUtil.findChildrenOfType(jsClass, JavaScriptMethodDefinition.class);
            for (JavaScriptMethodDefinition definition : methodDefinitions) {
                methodSignatures.add(getFunctionSignature(definition).trim() + ";");
            }

            return String.join("\n", methodSignatures);
        });
    }

    /**
     * Works like getAllMethodsSignature, but for constructor declarations.
     */
    public static String getAllConstructorsSignature(JavaScriptClass jsClass) {
        return ReadAction.compute(() -> {
            ArrayList<String> constructors = new ArrayList<>();
            Collection<JavaScriptConstructorDeclaration> constructorDeclarations =
                PsiTreeUtil.findChildrenOfType(jsClass, JavaScriptConstructorDeclaration.class);
            for (JavaScriptConstructorDeclaration declaration : constructorDeclarations) {
                constructors.add(getConstructorSignature(declaration).trim() + ";");
            }
            return String.join("\n", constructors);
        });
    }

    /**
     * Each part runs in its own read action, so the parts are not taken from one atomic snapshot.
     * The path lookup assumes the containing file has a virtual file.
     */
    public static Context getContextByClass(JavaScriptClass jsClass) {
        String classSignature = getClassSignature(jsClass);
        String fieldSignature = getAllFieldsSignature(jsClass);
        String constructor = getAllConstructorsSignature(jsClass);
        String methodSignature = getAllMethodsSignature(jsClass);
        String filePath = ReadAction.compute(() -> jsClass.getContainingFile().getVirtualFile().getPath());
        return new Context(classSignature, fieldSignature, constructor, methodSignature, filePath);
    }


    /**
     * Starts from the element itself, so a class element passed in is returned unchanged; returns
     * null when no ancestor is a JavaScriptClassElement.
     */
    private static JavaScriptClassElement getClassElement(PsiElement element) {
        PsiElement parent = element;
        while (parent != null) {
            if (parent instanceof JavaScriptClassElement) {
                break;
            }
            parent = parent.getParent();
        }
        return (JavaScriptClassElement) parent;
    }

    private static String getFieldSignature(JavaScriptFieldDefinition field) {
        JavaScriptClassElement parent = getClassElement(field);
        if (parent != null) {
            return parent.getText();
        }
        return "";
    }

    /**
     * Recursive: a block statement contributes "", an element without children contributes its own
     * text, and any other element contributes its children's results concatenated in order. Bodies
     * are therefore left out at every depth, while the rest of the text is kept.
     */
    private static String fetchFunctionElement(PsiElement element) {
        return ReadAction.compute(() -> {
            if (element instanceof JavaScriptBlockStatement) {
                return "";
            }
            PsiElement[] children = PsiTreeUtil.getChildrenOfType(element, PsiElement.class);
            if (children == null) {
                return element.getText();
            } else if (children.length == 0) {
                return element.getText();
            }
            List<String> result = new ArrayList<>();
            for (PsiElement child : children) {
                result.add(fetchFunctionElement(child));
            }
            return String.join("", result);
        });
    }

    private static String getFunctionSignature(JavaScriptMethodDefinition function) {
        JavaScriptClassElement parent = getClassElement(function);
        return fetchFunctionElement(parent);
    }

    private static String getConstructorSignature(JavaScriptConstructorDeclaration constructor) {
        JavaScriptClassElement parent = getClassElement(constructor);
        return fetchFunctionElement(parent);
    }

    /**
     * For each element: take its first identifier descendant, resolve it to a definition, climb to
     * the enclosing class, and skip names already in the cache. A class is kept only if it lives
     * in a different file and passes isProjectSelfContainedModule. The name is cached whether or
     * not it is kept, so rejected classes are not tried again by later passes. Any exception
     * discards the partial result and returns an empty list.
     */
    public static List<JavaScriptClass> fetchIdentifiersClasses(@NotNull Project project,
        @NotNull VirtualFile currentFile, List<JavaScriptPsiElement> elements,
        HashSet<String> javaScriptClassesCache) {

        String currentFilePath = currentFile.getPath();

        // 实例化中获取指定数量级的类信息即可
        try {
            ArrayList<JavaScriptClass> identifierClasses = new ArrayList<>();

            for (JavaScriptPsiElement element : elements) {
                // 获取该标识符对应的类声明Element
                JavaScriptIdentifierName identifierName = ReadAction.compute(
                        () -> PsiTreeUtil.findChildOfType(element, JavaScriptIdentifierName.class));
                if (identifierName == null) {
                    continue;
                }

                // 引用解析
                PsiElement psiElement = LSPRefactorUtil.getDefinitionElement(identifierName);

                JavaScriptClass namedElement = ReadAction.compute(
                        () -> PsiTreeUtil.getParentOfType(psiElement, JavaScriptClass.class));

                if (namedElement == null) {
                    continue;
                }

                // 检查是否已经被加入过
                String namedElementName = ReadAction.compute(((NavigationItem) namedElement)::getName);
                if (javaScriptClassesCache.contains(namedElementName)) {
                    continue;
                }

                // 检查类是否在当前文件
                VirtualFile elementSourceFile =
                        ReadAction.compute(() -> namedElement.getContainingFile().getVirtualFile());
                if (
                        !Objects.equals(currentFilePath, ReadAction.compute(() -> elementSourceFile.getPath()))
                                && ReadAction.compute(() -> isProjectSelfContainedModule(project, elementSourceFile))
                ) {
                    identifierClasses.add(namedElement);
                }

                javaScriptClassesCache.add(namedElementName);

                // The cache is shared across calls, so the limit applies to the total. If an
                // earlier pass already filled it to 30, this pass can still add one new name (size
                // 31) before breaking; duplicate names skip this check entirely.
                if (javaScriptClassesCache.size() >= 30) {
                    break;
                }

            }

            return identifierClasses;

        } catch (Exception e) {
            log.error("Error happened when fetch identifier's Class: ", e);
        }

        return new ArrayList<>();
    }

    /**
     * True when the file contains an import declaration at any depth.
     */
    public static boolean hasImportInFile(@NotNull PsiFile file) {
        return ReadAction.compute(() -> {
            Collection<JavaScriptImportDeclaration> importDeclarations =
                    PsiTreeUtil.findChildrenOfType(file, JavaScriptImportDeclaration.class);
            return !importDeclarations.isEmpty();
        });
    }

    private static List<JavaScriptClass> getNewExpressionClasses(
            Project project,
            PsiFile psiFile,
            HashSet<String> javaScriptClassesCache
    ) {
        // findChildrenOfType walks the tree in order, so these are the first 10 new expressions in
        // the file.
        List<JavaScriptPsiElement> newExpressions = ReadAction.compute(() -> PsiTreeUtil
                        .findChildrenOfType(psiFile, JavaScriptNewExpression.class)
                        .stream()
                        .limit(10L)
                        .collect(Collectors.toList())
        );
        // For a PsiFile, getContainingFile returns the file itself, so this is the file's own
        // virtual file, used to exclude classes declared locally.
        VirtualFile currentFile = ReadAction.compute(() -> psiFile.getContainingFile().getVirtualFile());
        return fetchIdentifiersClasses(project, currentFile, newExpressions, javaScriptClassesCache);
    }

    private static List<JavaScriptClass> getMemberExpressionClasses(
            Project project,
            PsiFile psiFile,
            HashSet<String> javaScriptClassesCache
    ) {
        List<JavaScriptPsiElement> memberExpressions = ReadAction.compute(() -> PsiTreeUtil
                .findChildrenOfType(psiFile, JavaScriptMemberExpression.class)
                .stream()
                .limit(10L)
                .collect(Collectors.toList())
        );
        VirtualFile currentFile = ReadAction.compute(() -> psiFile.getContainingFile().getVirtualFile());
        return fetchIdentifiersClasses(project, currentFile, memberExpressions, javaScriptClassesCache);
    }


    private static List<JavaScriptClass> getTypeAnnotationsClasses(
            Project project,
            PsiFile psiFile,
            HashSet<String> javaScriptClassesCache
    ) {
        List<JavaScriptPsiElement> typeAnnotations = ReadAction.compute(() -> PsiTreeUtil
                .findChildrenOfType(psiFile, JavaScriptTypeAnnotation.class)
                .stream()
                .limit(10L)
                .collect(Collectors.toList())
        );
        VirtualFile currentFile = ReadAction.compute(() -> psiFile.getContainingFile().getVirtualFile());
        return fetchIdentifiersClasses(project, currentFile, typeAnnotations, javaScriptClassesCache);
    }

    /**
     * Passes run in the order new expressions, member expressions, type annotations, and they
     * share the cache, so a class found by an earlier pass is not repeated later. Example: with
     * maxRetrievedClassNum 5 and passes returning 3, 4 and 2 classes, the result is the 3 classes
     * from new expressions plus the first 2 from member expressions. A negative maximum makes
     * Stream.limit throw IllegalArgumentException.
     */
    public static List<JavaScriptClass> getDocumentCandidates(
        @NotNull Project project,
        @NotNull PsiFile psiFile,
        int maxRetrievedClassNum
    ) {
        // The initial capacity matches the 30-name limit checked in fetchIdentifiersClasses.
        HashSet<String> javaScriptClassesCache = new HashSet<>(30);

        // 获取和 target file 中 new 表达式相关的类声明内容
        List<JavaScriptClass> newExpressionClasses = getNewExpressionClasses(
            project, psiFile, javaScriptClassesCache);

        // 获取和 target file 中成员函数相关的类声明内容
        List<JavaScriptClass> memberExpressionClasses = getMemberExpressionClasses(
            project, psiFile, javaScriptClassesCache);

        // 获取和 target file 中成员函数参数相关的类声明内容
        List<JavaScriptClass> typeAnnotationsClasses = getTypeAnnotationsClasses(project, psiFile,
            javaScriptClassesCache);

        return Stream.of(
                        newExpressionClasses,
                        memberExpressionClasses,
                        typeAnnotationsClasses
                )
                .flatMap(Collection::stream)
                .filter(Objects::nonNull)
                .limit(maxRetrievedClassNum)
                .collect(Collectors.toList());
    }
}
