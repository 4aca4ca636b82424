/* Stand-in for the IDE platform's TextRange: a span of offsets in a text. */
package com.intellij.openapi.util;

/**
 * The offsets from start, inclusive, to end, exclusive.
 */
public class TextRange {
    private final int startOffset;
    private final int endOffset;

    /**
     * Creates the range from start to end.
     */
    public TextRange(int startOffset, int endOffset) {
        this.startOffset = startOffset;
        this.endOffset = endOffset;
    }

    /**
     * Returns the first offset in the range.
     */
    public int getStartOffset() {
        return startOffset;
    }

    /**
     * Returns the offset just past the range.
     */
    public int getEndOffset() {
        return endOffset;
    }

    /**
     * Tells whether start <= offset < end.
     */
    public boolean contains(int offset) {
        return startOffset <= offset && offset < endOffset;
    }
}
