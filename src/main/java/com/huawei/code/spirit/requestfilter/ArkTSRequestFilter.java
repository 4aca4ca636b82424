/*
 * Decides whether an automatic completion request at the caret should be suppressed.
 * arkTsFilterPause runs a fixed sequence of checks and returns true at the first one that matches.
 * The checks are, in order: marker text in the document, no PSI element at the caret, an empty
 * function without a doc comment, an odd count of single quotes, an adjacent digit, letters on
 * both sides, and a preceding identifier name. The caret offset is taken as the length of
 * aboveText, and all helpers are static and keep no state.
 */
package com.huawei.code.spirit.requestfilter;

import com.huawei.ace.language.psi.JavaScriptArrowFunction;
import com.huawei.ace.language.psi.JavaScriptBlockStatement;
import com.huawei.ace.language.psi.JavaScriptClassElement;
import com.huawei.ace.language.psi.JavaScriptExpressionStatement;
import com.huawei.ace.language.psi.JavaScriptFunctionDeclaration;
import com.huawei.ace.language.psi.JavaScriptIdentifierName;
import com.huawei.ace.language.psi.JavaScriptMethodDefinition;
import com.huawei.ace.language.psi.JavaScriptVariableStatement;
import com.huawei.ace.language.psi.query.JavaScriptFunction;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArkTSRequestFilter {
    private static final Logger log = LoggerFactory.getLogger(ArkTSRequestFilter.class);
    private static final Pattern MULTILINE_COMMENT_TEXT = Pattern.compile("(/\\*.*?\\*/)", Pattern.DOTALL);

    /**
     * Precondition: aboveText and belowText must be non-empty, because several checks read the
     * last character of one and the first character of the other.
     */
    public static boolean arkTsFilterPause(Editor editor, String aboveText, String belowText, PsiFile psiFile) {
        // has key word
        if (checkByKeyword(editor.getDocument().getText(), true)) {
            log.info("[PoorRequest]: has key word");
            return true;
        }
        // A missing PSI element at the caret offset is itself treated as a reason to suppress.
        PsiElement element = psiFile.findElementAt(aboveText.length());
        if (element == null) {
            return true;
        }
        // In an empty method without a doc comment
        if (isBlankJavaScriptFunction(element)) {
            log.info("[PoorRequest]: In an empty method without a doc comment.");
            return true;
        }
        // In the middle of string
        if (isMiddleOfSingleString(aboveText, belowText)) {
            log.info("[PoorRequest]: In the middle of string.");
            return true;
        }
        //  In Numbers before or after
        if (isNumbersBeforeOrAfter(aboveText, belowText)) {
            log.info("[PoorRequest]: In Numbers before or after.");
            return true;
        }
        // In letters between
        if (isLettersBetween(aboveText, belowText)) {
            log.info("[PoorRequest]: In letters between.");
            return true;
        }
        // is JavaScript Identifier Name
        if (isJavaScriptIdentifierName(aboveText, psiFile)) {
            log.info("[PoorRequest]: is JavaScript Identifier Name.");
            return true;
        }
        return false;
    }

    private static boolean isJavaScriptIdentifierName(String aboveText, PsiFile psiFile) {
        if (aboveText.endsWith("\n")) {
            return false;
        }
        PsiElement element;
        // Starts at the character just before the caret and steps back over whitespace siblings to
        // reach the last real token. Text ending in a newline was already excluded above.
        for (element = psiFile.findElementAt(aboveText.length() - 1); element instanceof PsiWhiteSpace; element = element.getPrevSibling()) {}

        if (element instanceof JavaScriptIdentifierName || PsiTreeUtil.getParentOfType(element, JavaScriptIdentifierName.class) != null) {
            return true;
        }
        return false;
    }

    private static boolean isLettersBetween(String aboveText, String belowText) {
        // Letters on both sides mean the caret sits inside a word, as in "foo|bar".
        char lastChar = aboveText.charAt(aboveText.length() - 1);
        char belowChar = belowText.charAt(0);
        return isLetter(lastChar) && isLetter(belowChar);
    }

    /**
     * Determines if the char is a letter of the English alphabet.
     *
     * @param c - char to be checked if it is a letter
     * @return true if the char is a letter
     */
    public static boolean isLetter(char c) {
        // Only ASCII A to Z and a to z count; accented letters, digits and underscores return
        // false.
        return ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z'));
    }

    /**
     * If you invoke in the middle of a string, the auto-completion will not be triggered
     *
     * @param aboveText  Text above the cursor
     * @param belowText  Text belows the cursor
     */
    public static boolean isMiddleOfSingleString(String aboveText, String belowText) {
        // Counts every single quote in the whole aboveText, not just the current line. An odd
        // count means a quote is still open, so "let s = 'ab" with one quote returns true. Double
        // quotes and backticks are not counted, and a caret at either line edge returns false.
        if (aboveText.endsWith("\n") || belowText.startsWith("\n")) {
            return false;
        }
        int count = 0;
        int start = 0;
        char singleQuote = '\'';
        while (start != -1) {
            start = aboveText.indexOf(singleQuote, start);
            if (start != -1) {
                count++;
                start += 1;
            }
        }
        return count % 2 != 0;
    }

    /**
     * In an empty method or function without doc comments, the automatic completion will not be triggered
     *
     * @param element   PsiElement at the position of the cursor position
     */
    private static boolean isBlankJavaScriptFunction(PsiElement element) {
        // The nearest enclosing arrow function is checked first, and the enclosing
        // JavaScriptFunction only when none exists. Outside any function, the result depends only
        // on whether a blank doc comment precedes the element itself.
        JavaScriptArrowFunction javaScriptArrowFunction = PsiTreeUtil.getParentOfType(element, JavaScriptArrowFunction.class);
        if (javaScriptArrowFunction != null) {
            return isBlankStatement(javaScriptArrowFunction)
                    && isBlankDocComment(javaScriptArrowFunction);
        }
        JavaScriptFunction javaScriptFunction = PsiTreeUtil.getParentOfType(element, JavaScriptFunction.class);
        if (javaScriptFunction != null) {
            return isBlankStatement(javaScriptFunction)
                    && isBlankDocComment(javaScriptFunction);
        }
        return isBlankDocComment(element);
    }

    private static boolean isBlankDocComment(PsiElement psiElement) {
        return Optional.ofNullable(psiElement)
                .map(
                    element -> {
                        if (element instanceof JavaScriptMethodDefinition) {
                            return element.getParent().getPrevSibling();
                        }
                        if (element instanceof JavaScriptFunctionDeclaration) {
                            return element.getPrevSibling();
                        }
                        if (element instanceof JavaScriptArrowFunction) {
                            return getJavaScriptArrowFunctionParent(element);
                        }
                        return element.getPrevSibling();
                    })
                .filter(Objects::nonNull)
                .map(
                    element -> {
                        for (; element instanceof PsiWhiteSpace; element = element.getPrevSibling()) {}
                        if (element instanceof PsiComment) {
                            String docText = element.getText();
                            docText = docText.replaceAll("[ \\/\n\t*]", "");
                            return docText.isEmpty();
                        }
                        return true;
                    })
                .orElse(true);
    }

    /**
     * Tries an enclosing expression statement, then a variable statement, then a class element,
     * and returns the node before the first one found. It returns null when none is found, which
     * isBlankDocComment treats as blank.
     */
    private static PsiElement getJavaScriptArrowFunctionParent(PsiElement element) {
        PsiElement docElement = null;
        PsiElement parentOfType = PsiTreeUtil.getParentOfType(element, JavaScriptExpressionStatement.class);
        if (parentOfType != null) {
            docElement = parentOfType.getPrevSibling();
        } else {
            parentOfType = PsiTreeUtil.getParentOfType(element, JavaScriptVariableStatement.class);
            if (parentOfType != null) {
                docElement = parentOfType.getPrevSibling();
            } else {
                parentOfType = PsiTreeUtil.getParentOfType(element, JavaScriptClassElement.class);
                if (parentOfType != null) {
                    docElement = parentOfType.getPrevSibling();
                }
            }
        }
        return docElement;
    }

    /**
     * Only the first block statement child is examined; a function with none, such as an
     * expression-bodied arrow, is not blank. The body is blank only when removing spaces, newlines
     * and tabs leaves exactly "{}", so a comment inside the braces makes it non-blank.
     */
    private static boolean isBlankStatement(PsiElement javaScriptFunction) {
        PsiElement[] children = javaScriptFunction.getChildren();
        PsiElement javaScriptBlockStatement = null;
        for (PsiElement child : children) {
            if (child instanceof JavaScriptBlockStatement) {
                javaScriptBlockStatement = child;
                break;
            }
        }
        if (javaScriptBlockStatement == null) {
            return false;
        }
        return "{}".equals(javaScriptBlockStatement.getText().replaceAll("[ \n\t]", ""));
    }

    /**
     * In Numbers before or after
     *
     * @param aboveText  Text above the cursor
     * @param belowText  Text bellow the cursor
     */
    public static boolean isNumbersBeforeOrAfter(String aboveText, String belowText) {
        // A digit on either side of the caret suppresses the request, as in "x = 1|".
        char lastChar = aboveText.charAt(aboveText.length() - 1);
        char belowChar = belowText.charAt(0);
        return (lastChar >= '0' && lastChar <= '9') || (belowChar >= '0' && belowChar <= '9');
    }

    /**
     * If there is special document text in the file, the automatic pause will be triggered.
     *
     * @param text      The content of the complete document in Document format
     * @param isAuto    Is Auto triggered ?
     */
    private static boolean checkByKeyword(String text, boolean isAuto) {
        // This is a plain substring search, so matches inside comments or strings also count. The
        // test-import string suppresses regardless of isAuto, while the three decorator strings
        // are checked only when isAuto is true.
        log.info("checkByKeyword canTrigger");
        if (text.indexOf("from '@ohos/hypium'") != -1) {
            return true;
        }
        if (isAuto) {
            return text.indexOf("@Component") != -1 || text.indexOf("@Builder") != -1 || text.indexOf("@Entry") != -1;
        }
        return false;
    }
}
