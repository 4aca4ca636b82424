/* Stand-in for the IDE platform's Project: a folder, and the state that the IDE keeps for it. */
package com.intellij.openapi.project;

import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * A project opened on a folder. It holds one instance of each service, such as its parsed files
 * and its editors.
 */
public class Project {
    private final String basePath;
    private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();

    /**
     * Opens the project on the folder.
     */
    public Project(Path basePath) {
        this.basePath = basePath.toAbsolutePath().normalize().toString().replace('\\', '/');
    }

    /**
     * Returns the folder's absolute path, with '/' between names.
     */
    public String getBasePath() {
        return basePath;
    }

    /**
     * Returns the project's instance of the service, created on first use.
     */
    public <T> T getService(Class<T> type, Function<Project, T> factory) {
        return type.cast(services.computeIfAbsent(type, key -> factory.apply(this)));
    }
}
