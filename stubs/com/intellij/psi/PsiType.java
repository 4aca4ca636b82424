/* Stand-in for the IDE platform's PsiType: a Java type, known by its canonical text. */
package com.intellij.psi;

/**
 * A Java type.
 */
public class PsiType {
    private final String canonicalText;

    /**
     * Creates the type of the canonical text, such as "com.example.Foo".
     */
    public PsiType(String canonicalText) {
        this.canonicalText = canonicalText;
    }

    /**
     * Returns the type's canonical text.
     */
    public String getCanonicalText() {
        return canonicalText;
    }
}
