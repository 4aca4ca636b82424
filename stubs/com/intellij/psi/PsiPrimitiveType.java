/* Stand-in for the IDE platform's PsiPrimitiveType: a Java primitive type. */
package com.intellij.psi;

/**
 * A primitive Java type, such as int.
 */
public class PsiPrimitiveType extends PsiType {
    /**
     * Creates the primitive type of the name.
     */
    public PsiPrimitiveType(String name) {
        super(name);
    }
}
