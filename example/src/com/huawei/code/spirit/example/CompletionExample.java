/*
 * Drives the ArkTS completion pipeline from the command line over a real folder. It opens every
 * other ArkTS file under that folder unselected, in path order, and then the given file with true,
 * before reading the selected editor. It turns the 1-based line and column into an offset and
 * prints, in turn, the request filter's verdict, the cross-file contexts, the two texts below the
 * cursor and the local code search result. Every step after the opening shares the same editor,
 * document, PsiFile and offset.
 */
package com.huawei.code.spirit.example;

import com.huawei.code.spirit.localcodesearch.handler.ArkTSLocalCodeSearchHandler;
import com.huawei.code.spirit.requestfilter.ArkTSRequestFilter;
import com.huawei.code.spirit.xl.ArkTSXlExtractor;
import com.huawei.code.spirit.xl.ArkTsXlContextFileCache;
import com.huawei.localcore.common.intention.TaskCharacteristics;
import com.huawei.localcore.common.model.Context;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * An example that stands in for the IDE and for the plugin's caller: it opens an ArkTS project,
 * puts the cursor at a line and column of one file and prints what each part of the completion
 * pipeline gives there.
 */
public class CompletionExample {
    /**
     * Runs the pipeline; the arguments are the project folder, a file in it, and the cursor's
     * 1-based line and column.
     */
    public static void main(String[] args) throws IOException {
        // Only the argument count is checked; a line or column that is not a number makes
        // Integer.parseInt throw NumberFormatException when the offset is computed.
        if (args.length != 4) {
            System.err.println("usage: <project folder> <file in it> <line> <column>");
            System.exit(2);
        }
        Path base = Path.of(args[0]);
        Project project = new Project(base);
        VirtualFile currentFile = new VirtualFile(base.resolve(args[1]));
        FileEditorManager editors = FileEditorManager.getInstance(project);
        // Files.walk keeps directory handles open until its stream is closed, hence the
        // try-with-resources. Sorting by path makes the order in which editors are opened
        // independent of the walk order.
        try (Stream<Path> paths = Files.walk(base)) {
            paths.map(VirtualFile::new)
                    .filter(file -> ArkTSXlExtractor.isArkTSFile(file.getExtension()) && !file.equals(currentFile))
                    .sorted(Comparator.comparing(VirtualFile::getPath))
                    .forEach(file -> editors.openFile(file, false));
        }
        // The current file is opened last, with true, and the selected editor is read straight
        // after it.
        editors.openFile(currentFile, true);
        Editor editor = editors.getSelectedTextEditor();
        Document document = editor.getDocument();
        int offset = document.getLineStartOffset(Integer.parseInt(args[2]) - 1) + Integer.parseInt(args[3]) - 1;
        // The two substrings split the document at the cursor, so together they give back the
        // whole text.
        String aboveText = document.getText().substring(0, offset);
        String belowText = document.getText().substring(offset);
        PsiFile psiFile = PsiDocumentManager.getInstance(project).getPsiFile(document);

        System.out.println("== Request suppressed by the filter ==");
        // Prints true when the filter would suppress a request at this cursor.
        System.out.println(ArkTSRequestFilter.arkTsFilterPause(editor, aboveText, belowText, psiFile));
        ArkTSXlExtractor extractor = new ArkTSXlExtractor();
        System.out.println("== Cross-file contexts ==");
        // An empty TaskCharacteristics, an empty context-type list and a new cache are passed, so
        // nothing resolved in an earlier run is reused.
        for (Pair<Context, List<String>> candidate : extractor.getContextInProject(project, psiFile, offset,
                new TaskCharacteristics(), new ArrayList<>(), new ArkTsXlContextFileCache())) {
            Context context = candidate.first;
            // Joins each context's non-empty signatures one per line, with its file path last as a
            // line starting with "// "; an empty path adds no line.
            System.out.println(Stream.of(context.getClassSignature(), context.getFieldSignature(),
                    context.getConstructorSignature(), context.getMethodSignature(),
                    context.getFilePath().isEmpty() ? "" : "// " + context.getFilePath())
                    .filter(text -> !text.isEmpty()).collect(Collectors.joining("\n")));
        }
        // first is the text from the cursor to the end of the enclosing function and second is the
        // rest of the file after it.
        Pair<String, String> below = extractor.getBelowTextForFunctionCompletion(psiFile, offset);
        System.out.println("== Below the cursor, in the function ==");
        System.out.println(below.first);
        System.out.println("== Below the function ==");
        System.out.println(below.second);
        System.out.println("== Local code search ==");
        // Prints the text of the best-matching window; the tests expect an empty string when
        // nothing shares tokens with the query.
        System.out.println(new ArkTSLocalCodeSearchHandler().doSearch(project, editor, offset));
    }
}
