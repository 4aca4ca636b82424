/* Stand-in for the IDE platform's JavaPsiFacade: finds a project's Java classes by name. */
package com.intellij.psi;

import com.intellij.openapi.project.Project;
import com.intellij.psi.search.GlobalSearchScope;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/**
 * Finds the Java classes of one project.
 */
public class JavaPsiFacade {
    private final Project project;

    private JavaPsiFacade(Project project) {
        this.project = project;
    }

    /**
     * Returns the project's facade.
     */
    public static JavaPsiFacade getInstance(Project project) {
        return new JavaPsiFacade(project);
    }

    /**
     * Returns the class of the project's .java file whose path ends with the qualified name as a
     * path, such as com/example/Foo.java, or null when there is none.
     */
    public PsiClass findClass(String qualifiedName, GlobalSearchScope scope) {
        String suffix = "/" + qualifiedName.replace('.', '/') + ".java";
        try (Stream<Path> paths = Files.walk(Path.of(project.getBasePath()))) {
            return paths.anyMatch(path -> path.toString().replace('\\', '/').endsWith(suffix))
                    ? new PsiClass(qualifiedName) : null;
        } catch (IOException e) {
            return null;
        }
    }
}
