/* Stand-in for the IDE platform's VFileProperty: the properties a file can have. */
package com.intellij.openapi.vfs;

/**
 * The properties that VirtualFile.is tells.
 */
public enum VFileProperty {
    /**
     * The file itself is a symbolic link.
     */
    SYMLINK
}
