/* Stand-in for the IDE platform's VirtualFile: a file on disk, known by its absolute path. */
package com.intellij.openapi.vfs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * A file on disk. Two files are equal when their paths are.
 */
public class VirtualFile {
    private final Path path;

    /**
     * Creates the file at the path.
     */
    public VirtualFile(Path path) {
        this.path = path.toAbsolutePath().normalize();
    }

    /**
     * Returns the absolute path, with '/' between names.
     */
    public String getPath() {
        return path.toString().replace('\\', '/');
    }

    /**
     * Returns the file's name.
     */
    public String getName() {
        return path.getFileName().toString();
    }

    /**
     * Returns the name's part after the last dot, or null when it has none.
     */
    public String getExtension() {
        String name = getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? null : name.substring(dot + 1);
    }

    /**
     * Tells whether the file exists.
     */
    public boolean isValid() {
        return Files.exists(path);
    }

    /**
     * Tells whether the file has the property.
     */
    public boolean is(VFileProperty property) {
        return property == VFileProperty.SYMLINK && Files.isSymbolicLink(path);
    }

    /**
     * Returns the file at the real path, links followed, or null when it cannot be read.
     */
    public VirtualFile getCanonicalFile() {
        try {
            return new VirtualFile(path.toRealPath());
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof VirtualFile && ((VirtualFile) other).path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }
}
