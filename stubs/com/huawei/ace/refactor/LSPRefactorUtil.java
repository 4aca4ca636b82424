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
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiWhiteSpace;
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
     * that the element's file imports is looked up, under the name that the import names, among the
     * top-level classes, functions, variables, interfaces, enums and type aliases of the imported
     * file; any other name is the first declaration of it in the file.
     */
    public static PsiElement getDefinitionElement(PsiElement element) {
        String name = element.getText();
        PsiFile file = element.getContainingFile();
        for (JavaScriptImportedBinding binding : PsiTreeUtil.findChildrenOfType(file,
                JavaScriptImportedBinding.class)) {
            if (binding.getText().equals(name)) {
                PsiFile target = importedFile(file, (JavaScriptImportDeclaration) binding.getParent());
                if (target == null) {
                    return null;
                }
                List<PsiElement> declarations = Arrays.stream(target.getChildren())
                        .filter(child -> child instanceof JavaScriptClassDeclaration
                                || child instanceof JavaScriptFunctionDeclaration
                                || child instanceof JavaScriptVariableStatement)
                        .collect(Collectors.toList());
                // Interfaces, enums and type aliases have no node: their names are the file's own children.
                declarations.add(target);
                return findDeclaration(declarations, importedName(binding));
            }
        }
        return findDeclaration(PsiTreeUtil.findChildrenOfAnyType(file, JavaScriptClassDeclaration.class,
                JavaScriptFunctionDeclaration.class, JavaScriptMethodDefinition.class,
                JavaScriptFieldDefinition.class, JavaScriptVariableStatement.class,
                JavaScriptParameterList.class), name);
    }

    /**
     * Returns the name that the import names: 'Shelf' for the binding 'S' of '{ Shelf as S }'.
     */
    private static String importedName(PsiElement binding) {
        PsiElement as = previousToken(binding);
        PsiElement imported = as != null && as.getText().equals("as") ? previousToken(as) : null;
        return imported instanceof JavaScriptIdentifierName ? imported.getText() : binding.getText();
    }

    private static PsiElement previousToken(PsiElement element) {
        PsiElement previous = element.getPrevSibling();
        while (previous instanceof PsiWhiteSpace || previous instanceof PsiComment) {
            previous = previous.getPrevSibling();
        }
        return previous;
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
