/*
 * Stand-in for the ArkTS language server's go-to-definition. It resolves a name through the file's
 * imports, or else within the file, on the trees of the ArkTS parser stand-in.
 */
package com.huawei.ace.refactor;

import com.huawei.ace.language.ArkTSParser;
import com.huawei.ace.language.psi.JavaScriptClassDeclaration;
import com.huawei.ace.language.psi.JavaScriptFieldDefinition;
import com.huawei.ace.language.psi.JavaScriptFunctionDeclaration;
import com.huawei.ace.language.psi.JavaScriptIdentifierName;
import com.huawei.ace.language.psi.JavaScriptImportDeclaration;
import com.huawei.ace.language.psi.JavaScriptImportedBinding;
import com.huawei.ace.language.psi.JavaScriptMethodDefinition;
import com.huawei.ace.language.psi.JavaScriptParameterList;
import com.huawei.ace.language.psi.JavaScriptVariableStatement;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.PsiTreeUtil;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Finds where a name is declared.
 */
public final class LSPRefactorUtil {
    private static final List<String> MODULE_EXTENSIONS = List.of("", ".ets", ".ts", ".js");

    private LSPRefactorUtil() {
    }

    /**
     * Returns the name identifier of the declaration that the element's text names, or null. A name
     * that the element's file imports is looked up among the top-level classes, functions and
     * variables of the imported file; any other name is the first declaration of it in the file.
     */
    public static PsiElement getDefinitionElement(PsiElement element) {
        String name = element.getText();
        PsiFile file = element.getContainingFile();
        for (JavaScriptImportDeclaration declaration : PsiTreeUtil.findChildrenOfType(file,
                JavaScriptImportDeclaration.class)) {
            if (PsiTreeUtil.findChildrenOfType(declaration, JavaScriptImportedBinding.class).stream()
                    .anyMatch(binding -> binding.getText().equals(name))) {
                PsiFile target = importedFile(file, declaration);
                return target == null ? null : findDeclaration(Arrays.stream(target.getChildren())
                        .filter(child -> child instanceof JavaScriptClassDeclaration
                                || child instanceof JavaScriptFunctionDeclaration
                                || child instanceof JavaScriptVariableStatement)
                        .collect(Collectors.toList()), name);
            }
        }
        return findDeclaration(PsiTreeUtil.findChildrenOfAnyType(file, JavaScriptClassDeclaration.class,
                JavaScriptFunctionDeclaration.class, JavaScriptMethodDefinition.class,
                JavaScriptFieldDefinition.class, JavaScriptVariableStatement.class,
                JavaScriptParameterList.class), name);
    }

    private static PsiElement findDeclaration(Collection<? extends PsiElement> declarations, String name) {
        for (PsiElement declaration : declarations) {
            for (JavaScriptIdentifierName identifier : ArkTSParser.declaredNames(declaration)) {
                if (identifier.getText().equals(name)) {
                    return identifier;
                }
            }
        }
        return null;
    }

    /**
     * A relative module path is tried as it is, then with each ArkTS extension; any other is the
     * Index.ets of a package under the project's oh_modules folder.
     */
    private static PsiFile importedFile(PsiFile file, JavaScriptImportDeclaration declaration) {
        String module = Arrays.stream(declaration.getChildren()).map(PsiElement::getText)
                .filter(text -> text.startsWith("'") || text.startsWith("\"")).findFirst()
                .map(text -> text.replaceAll("^['\"]|['\"]$", "")).orElse(null);
        if (module == null) {
            return null;
        }
        PsiManager manager = PsiManager.getInstance(file.getProject());
        if (!module.startsWith(".")) {
            return manager.findFile(new VirtualFile(Path.of(file.getProject().getBasePath(), "oh_modules", module,
                    "Index.ets")));
        }
        Path path = Path.of(file.getVirtualFile().getPath()).resolveSibling(module);
        for (String extension : MODULE_EXTENSIONS) {
            PsiFile target = manager.findFile(new VirtualFile(Path.of(path + extension)));
            if (target != null) {
                return target;
            }
        }
        return null;
    }
}
