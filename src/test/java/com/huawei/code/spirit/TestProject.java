package com.huawei.code.spirit;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * A project in a temporary folder: writes its files and parses or opens them as the IDE does.
 */
final class TestProject {
    static final String BOOK = "export class Book {\n  title: string = '';\n  pages: number = 0;\n\n"
            + "  constructor(title: string) {\n    this.title = title;\n  }\n\n  describe(): string {\n"
            + "    return this.title;\n  }\n\n  isLong(): boolean {\n    return this.pages > 100;\n  }\n}\n";
    static final String BOOK_UTILS = "import { Book } from '../model/Book';\n\n"
            + "export function formatTitle(book: Book): string {\n  return book.title;\n}\n";
    static final String LIBRARY = "import { Book } from './model/Book';\n"
            + "import { formatTitle } from './utils/BookUtils';\n\nexport class Library {\n  books: Book[] = [];\n\n"
            + "  show(): string {\n    let first = new Book('a');\n    return formatTitle(first);\n  }\n}\n";

    final Project project;
    private final Path base;

    TestProject(Path base) {
        this.base = base;
        this.project = new Project(base);
    }

    /** Writes the file and returns its parsed tree. */
    PsiFile file(String name, String text) {
        Path path = base.resolve(name);
        try {
            Files.createDirectories(path.getParent());
            Files.writeString(path, text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return PsiManager.getInstance(project).findFile(new VirtualFile(path));
    }

    /** Writes the file and opens it in an editor, focused when asked. */
    PsiFile open(String name, String text, boolean focus) {
        PsiFile file = file(name, text);
        FileEditorManager.getInstance(project).openFile(file.getVirtualFile(), focus);
        return file;
    }

    /** Writes Book.ets, utils/BookUtils.ets and Library.ets, which imports both, and returns the last. */
    PsiFile library() {
        file("model/Book.ets", BOOK);
        file("utils/BookUtils.ets", BOOK_UTILS);
        return file("Library.ets", LIBRARY);
    }

    Editor editor() {
        return FileEditorManager.getInstance(project).getSelectedTextEditor();
    }

    static int offsetOf(PsiFile file, String text) {
        return file.getText().indexOf(text);
    }
}
