/* Stand-in for the IDE platform's PsiClass: a Java class of the project. */
package com.intellij.psi;

/**
 * A Java class, known by its qualified name.
 */
public class PsiClass {
    private final String qualifiedName;

    /**
     * Creates the class of the qualified name.
     */
    public PsiClass(String qualifiedName) {
        this.qualifiedName = qualifiedName;
    }

    /**
     * Returns the class's qualified name.
     */
    public String getQualifiedName() {
        return qualifiedName;
    }
}
