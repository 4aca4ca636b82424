/* Stand-in for the IDE platform's Document: the text of a file, with 0-based lines. */
package com.intellij.openapi.editor;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiFile;

import java.util.Arrays;

/**
 * The text of one file, split into lines at '\n'.
 */
public class Document {
    private final String text;
    private final PsiFile psiFile;
    private final int[] lineStarts;

    /**
     * Creates the document of the file's text.
     */
    public Document(String text, PsiFile psiFile) {
        this.text = text;
        this.psiFile = psiFile;
        this.lineStarts = new int[(int) text.chars().filter(c -> c == '\n').count() + 1];
        for (int i = 0, line = 1; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                lineStarts[line++] = i + 1;
            }
        }
    }

    /**
     * Returns the file whose text this is.
     */
    public PsiFile getPsiFile() {
        return psiFile;
    }

    /**
     * Returns the whole text.
     */
    public String getText() {
        return text;
    }

    /**
     * Returns the text in the range.
     */
    public String getText(TextRange range) {
        return text.substring(range.getStartOffset(), range.getEndOffset());
    }

    /**
     * Returns the line holding the offset; the text's length lies on the last line.
     */
    public int getLineNumber(int offset) {
        int index = Arrays.binarySearch(lineStarts, offset);
        return index >= 0 ? index : -index - 2;
    }

    /**
     * Returns the offset of the line's first character.
     */
    public int getLineStartOffset(int line) {
        return lineStarts[line];
    }

    /**
     * Returns the offset where the line ends, before its '\n'.
     */
    public int getLineEndOffset(int line) {
        return line + 1 < lineStarts.length ? lineStarts[line + 1] - 1 : text.length();
    }
}
