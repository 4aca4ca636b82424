/*
 * Tests the ArkTS local code search handler and the window splitter it uses, on files that
 * TestProject writes into a temporary folder. The tests cover which text of a related file the
 * search returns and Jaccard scoring. They also cover the order of the files of interest and which
 * side of the cursor is extracted. Other tests check how the query lines are cut out of the
 * current file's windows, and how a window is shifted by lines and kept inside its file. The
 * helpers build numbered line texts and read back the text of every window of one file.
 */
package com.huawei.code.spirit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.code.spirit.localcodesearch.handler.ArkTSLocalCodeSearchHandler;
import com.huawei.code.spirit.xl.ArkTSWindowSplit;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArkTSLocalCodeSearchHandlerTest {
    /**
     * REPORT imports countShelf from './utils/Shelf' and calls it on shelf, so the two files are
     * linked by an import and share the tokens countShelf and shelf.
     */
    private static final String SHELF = "export function countShelf(shelf: string[]): number {\n"
            + "  return shelf.length;\n}\n";
    private static final String REPORT = "import { countShelf } from './utils/Shelf';\n\n"
            + "function report(shelf: string[]): number {\n  let n = countShelf(shelf);\n  \n  return n;\n}\n";

    @TempDir
    Path dir;
    private final ArkTSLocalCodeSearchHandler handler = new ArkTSLocalCodeSearchHandler();

    private static String lines(int count) {
        // lines(n) gives "line0" to "line(n-1)" joined by newlines with no trailing newline, so
        // line i of the document reads "linei".
        return IntStream.range(0, count).mapToObj(i -> "line" + i).collect(Collectors.joining("\n"));
    }

    private static List<String> windowTexts(ArkTSWindowSplit split, PsiFile file) {
        return split.getClassWindowPositions(List.of(file)).get(file).stream()
                .map(range -> split.getWindowContent(file, range)).collect(Collectors.toList());
    }

    @Test
    void findsTheMostSimilarWindowOfAnImportedFile() {
        TestProject project = new TestProject(dir);
        project.open("Other.ets", "let unrelated = report;\n", false);
        PsiFile shelf = project.file("utils/Shelf.ets", SHELF);
        PsiFile current = project.open("Report.ets", REPORT, true);
        assertEquals(shelf.getText(), handler.doSearch(project.project, project.editor(),
                TestProject.offsetOf(current, "  \n  return") + 2));
    }

    @Test
    void findsNothingWithoutSharedTokensOrElement() {
        TestProject project = new TestProject(dir);
        project.open("Other.ets", "let gamma = 2;\n", false);
        PsiFile current = project.open("Index.ets", "function alpha(): void {\n  let beta = 1;\n  \n}\n", true);
        // Index.ets and Other.ets share no word other than keywords, so a cursor inside alpha
        // finds nothing.
        assertEquals("", handler.doSearch(project.project, project.editor(), TestProject.offsetOf(current, "  \n}")));
        // An offset at the very end of the text also gives an empty result.
        assertEquals("", handler.doSearch(project.project, project.editor(), current.getText().length()));
    }

    @Test
    void scoresTokenSetsByJaccardSimilarity() {
        // {a, b, c} and {b, c, d} share 2 of 4 distinct tokens, so 2 / 4 = 0.5. Two empty sets
        // score 0.0 rather than dividing zero by zero.
        assertEquals(0.5, handler.calculateJaccardSimilarity(Set.of("a", "b", "c"), Set.of("b", "c", "d")));
        assertEquals(0.0, handler.calculateJaccardSimilarity(Set.of(), Set.of()));
    }

    @Test
    void ordersFilesOfInterestByImportsThenRecentThenOpen() {
        TestProject project = new TestProject(dir);
        PsiFile shelf = project.open("utils/Shelf.ets", SHELF, false);
        PsiFile other = project.open("Other.ets", "let other = 1;\n", false);
        PsiFile current = project.open("Report.ets", REPORT, true);
        // Other.ets is opened again after the current file, without being selected. It still ranks
        // after the current file, while the imported Shelf.ets comes first.
        project.open("Other.ets", "let other = 1;\n", false);
        assertEquals(List.of(shelf, current, other), handler.getClassesOfInterest(project.project, current));
    }

    @Test
    void extractsTheSideWithMoreLinesAndTiesAbove() {
        TestProject project = new TestProject(dir);
        PsiFile file = project.file("A.ets", "class A {\n  a = 1;\n  b = 2;\n  c = 3;\n}\n");
        // At "a = 1" there is one line above and three below, so the lower side is taken from the
        // cursor line down to "}". At "b = 2" there are two lines on each side; that tie takes the
        // upper side, ending with the cursor line.
        assertEquals(Pair.of("  a = 1;\n  b = 2;\n  c = 3;\n}", "Below"), handler.extractContextAroundTriggerPoint(
                project.project, file, TestProject.offsetOf(file, "a = 1")));
        assertEquals(Pair.of("class A {\n  a = 1;\n  b = 2;", "Above"), handler.extractContextAroundTriggerPoint(
                project.project, file, TestProject.offsetOf(file, "b = 2")));
    }

    @Test
    void capsTheExtractionAtOneWindowEachSide() {
        ArkTSWindowSplit split = new ArkTSWindowSplit();
        // The expected range runs 40 either side of 100, the size of one window as the 41-line
        // test shows, and stays inside the 200 total.
        assertEquals(Pair.of(60, 140), split.calculateRangeOfExtraction(100, 10, 200));
    }

    @Test
    void leavesTheQueryLinesOutOfTheCurrentFile() {
        TestProject project = new TestProject(dir);
        ArkTSWindowSplit split = new ArkTSWindowSplit();
        PsiFile shortFile = project.file("Short.ets", lines(7));
        split.setCurrentFile(shortFile);
        split.setStartLineOfCurrentFile(2);
        split.setEndLineOfCurrentFile(3);
        assertEquals(List.of("line0\nline1", "line4\nline5\nline6"), windowTexts(split, shortFile));

        PsiFile longFile = project.file("Long.ets", lines(100));
        split.setCurrentFile(longFile);
        split.setStartLineOfCurrentFile(41);
        split.setEndLineOfCurrentFile(50);
        assertEquals(List.of("line0", "line52", "line54", "line56", "line58", "line60"), windowTexts(split, longFile)
                .stream().map(window -> window.substring(0, window.indexOf('\n'))).collect(Collectors.toList()));
    }

    @Test
    void putsTheLastLinesOfALongFileInAWindow() {
        PsiFile file = new TestProject(dir).file("Long.ets", lines(41));
        List<String> windows = windowTexts(new ArkTSWindowSplit(), file);
        // A 41-line file gives the 40-line window line0 to line39 and a second window line1 to
        // line40, so the last line is still covered. substring(6) drops "line0\n".
        assertEquals(List.of(lines(40), lines(41).substring(6)), windows);
    }

    /** Shifts the window of lines 2 to 4 of a ten-line file. */
    private String shiftLinesTwoToFour(int lines) {
        PsiFile file = new TestProject(dir).file("Lines.ets", lines(10));
        Document document = PsiDocumentManager.getInstance(file.getProject()).getDocument(file);
        TextRange range = new TextRange(document.getLineStartOffset(2), document.getLineEndOffset(4));
        return handler.getWindowContentWithOffset(file, range, lines);
    }

    @Test
    void shiftsAWindowByLines() {
        assertEquals("line4\nline5\nline6", shiftLinesTwoToFour(2));
        assertEquals("line1\nline2\nline3", shiftLinesTwoToFour(-1));
    }

    @Test
    void keepsAShiftedWindowInsideTheFile() {
        assertEquals("line7\nline8\nline9", shiftLinesTwoToFour(10));
        assertEquals("line0\nline1\nline2", shiftLinesTwoToFour(-5));
    }
}
