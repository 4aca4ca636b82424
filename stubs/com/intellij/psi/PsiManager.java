/* Stand-in for the IDE platform's PsiManager: parses a project's ArkTS files, each once. */
package com.intellij.psi;

import com.huawei.ace.language.ArkTSParser;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gives the trees of a project's files. Each file is parsed once, and every later call, from any
 * thread, gets the same tree.
 */
public class PsiManager {
    private static final Logger log = LoggerFactory.getLogger(PsiManager.class);
    private static final Set<String> PARSED_EXTENSIONS = Set.of("ets", "ts", "js");
    private final Project project;
    private final Map<VirtualFile, PsiFile> files = new ConcurrentHashMap<>();

    private PsiManager(Project project) {
        this.project = project;
    }

    /**
     * Returns the project's manager.
     */
    public static PsiManager getInstance(Project project) {
        return project.getService(PsiManager.class, PsiManager::new);
    }

    /**
     * Returns the tree of an .ets, .ts or .js file, or null for other or missing files. As in the IDE,
     * its text holds '\n' alone between lines.
     */
    public PsiFile findFile(VirtualFile file) {
        String extension = file.getExtension();
        if (extension == null || !PARSED_EXTENSIONS.contains(extension) || !Files.isRegularFile(Path.of(file.getPath()))) {
            return null;
        }
        return files.computeIfAbsent(file, this::parse);
    }

    private PsiFile parse(VirtualFile file) {
        try {
            String text = Files.readString(Path.of(file.getPath())).replace("\r\n", "\n").replace('\r', '\n');
            return ArkTSParser.parse(new PsiFile(project, file, text));
        } catch (IOException e) {
            log.warn("cannot read {}", file.getPath(), e);
            return null;
        }
    }
}
