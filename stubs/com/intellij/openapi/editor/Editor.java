/* Stand-in for the IDE platform's Editor: an editor showing a document. */
package com.intellij.openapi.editor;

/**
 * An editor on one document.
 */
public class Editor {
    private final Document document;

    /**
     * Creates the editor on the document.
     */
    public Editor(Document document) {
        this.document = document;
    }

    /**
     * Returns the document shown.
     */
    public Document getDocument() {
        return document;
    }
}
