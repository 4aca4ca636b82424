package com.huawei.code.spirit.xl;

import com.huawei.ace.language.psi.JavaScriptImportedBinding;
import com.huawei.ace.language.psi.query.JavaScriptClass;
import com.huawei.ace.refactor.LSPRefactorUtil;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ArkTS language support for local code search: the words of a text, the element around the
 * cursor and the files that a file imports.
 */
public class ArkTSLanSupport {
    private static final Pattern WORD = Pattern.compile("[A-Za-z_$][A-Za-z0-9_$]*");
    /**
     * TypeScript's reserved and contextual keywords, and ArkTS's struct.
     */
    private static final Set<String> ARK_TS_KEYWORDS = Set.of("break", "case", "catch", "class", "const",
            "continue", "debugger", "default", "delete", "do", "else", "enum", "export", "extends", "false",
            "finally", "for", "function", "if", "import", "in", "instanceof", "new", "null", "return", "super",
            "switch", "this", "throw", "true", "try", "typeof", "var", "void", "while", "with", "implements",
            "interface", "let", "package", "private", "protected", "public", "static", "yield", "abstract", "accessor",
            "any", "as", "asserts", "async", "await", "bigint", "boolean", "constructor", "declare", "from", "get",
            "global", "infer", "intrinsic", "is", "keyof", "module", "namespace", "never", "number", "object", "of",
            "out", "override", "readonly", "require", "satisfies", "set", "string", "symbol", "type", "undefined",
            "unique", "unknown", "struct");

    /**
     * Returns the identifier-like words of the text that are not ArkTS keywords.
     */
    public Set<String> extractNonArkTsKeyWordTokens(String text) {
        Set<String> tokens = new HashSet<>();
        Matcher matcher = WORD.matcher(text);
        while (matcher.find()) {
            if (!ARK_TS_KEYWORDS.contains(matcher.group())) {
                tokens.add(matcher.group());
            }
        }
        return tokens;
    }

    /**
     * Returns the nearest class around the element at the offset, the file when the element lies in
     * no class, or null when the file has no element there.
     */
    public PsiElement getCurrentElement(Project project, PsiFile psiFile, int offset) {
        return ReadAction.compute(() -> {
            PsiElement element = psiFile.findElementAt(offset);
            if (element == null) {
                return null;
            }
            JavaScriptClass currentClass = PsiTreeUtil.getParentOfType(element, JavaScriptClass.class);
            return currentClass != null ? currentClass : psiFile;
        });
    }

    /**
     * Returns the files that the file's imported names resolve to, each once, in import order,
     * never the file itself.
     */
    public List<PsiFile> getImportedPsiFile(Project project, PsiFile psiFile) {
        return ReadAction.compute(() -> {
            Set<PsiFile> importedFiles = new LinkedHashSet<>();
            for (JavaScriptImportedBinding binding : PsiTreeUtil.findChildrenOfType(psiFile,
                    JavaScriptImportedBinding.class)) {
                PsiElement definition = LSPRefactorUtil.getDefinitionElement(binding);
                if (definition != null && definition.getContainingFile() != psiFile) {
                    importedFiles.add(definition.getContainingFile());
                }
            }
            return new ArrayList<>(importedFiles);
        });
    }
}
