/*
 * Tests ArkTSXlExtractor and ArkTSResolveTool over small ArkTS projects in a temporary folder. The
 * tests cover which cross-file contexts a cursor yields and in what order, and how a later request
 * reads the cache that the background queue fills. They also cover how the resolve tool limits
 * itself by a count, by the texts it has already seen and by a timeout. Further tests cover the
 * text below the cursor, the dependency and editor-file contexts, the ranking of frequent files
 * and the file-type checks. A function context has an empty class signature, which the
 * class-signature lists show as "".
 */
package com.huawei.code.spirit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.ace.language.psi.JavaScriptClassDeclaration;
import com.huawei.ace.language.psi.JavaScriptFunctionDeclaration;
import com.huawei.ace.language.psi.JavaScriptIdentifierName;
import com.huawei.code.spirit.xl.ArkTSResolveTool;
import com.huawei.code.spirit.xl.ArkTSXlExtractor;
import com.huawei.code.spirit.xl.ArkTsXlContextFileCache;
import com.huawei.localcore.common.intention.TaskCharacteristics;
import com.huawei.localcore.common.model.Context;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiType;
import com.intellij.psi.util.PsiTreeUtil;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArkTSXlExtractorTest {
    @TempDir
    Path dir;
    private final ArkTSXlExtractor extractor = new ArkTSXlExtractor();

    /**
     * occurrence counts from 0 among the identifiers whose text matches exactly, in tree order.
     * orElseThrow fails the test when there are fewer matches.
     */
    private static PsiElement identifier(PsiFile file, String name, int occurrence) {
        return PsiTreeUtil.findChildrenOfType(file, JavaScriptIdentifierName.class).stream()
                .filter(identifier -> identifier.getText().equals(name)).skip(occurrence).findFirst().orElseThrow();
    }

    private static List<String> classSignatures(List<Context> contexts) {
        return contexts.stream().map(Context::getClassSignature).collect(Collectors.toList());
    }

    /**
     * Keeps only the contexts and drops the context-type lists. Several tests pass null as the
     * cache.
     */
    private List<Context> contextInProject(TestProject project, PsiFile file, String at, ArkTsXlContextFileCache cache) {
        return extractor.getContextInProject(project.project, file, TestProject.offsetOf(file, at),
                new TaskCharacteristics(), new ArrayList<>(), cache).stream().map(pair -> pair.first)
                .collect(Collectors.toList());
    }

    @Test
    void givesTheImportedDependenciesOfTheMethodFirstFoundLastAndCachesThem() throws InterruptedException {
        TestProject project = new TestProject(dir);
        PsiFile library = project.library();
        AtomicInteger cacheHits = new AtomicInteger();
        // Counts getCacheClass calls, so the test can tell that the second request read the cache.
        ArkTsXlContextFileCache cache = new ArkTsXlContextFileCache() {
            @Override
            public PsiElement getCacheClass(PsiElement element) {
                cacheHits.incrementAndGet();
                return super.getCacheClass(element);
            }
        };
        List<Context> contexts = contextInProject(project, library, "return formatTitle", cache);
        // The formatTitle function context comes first, followed by the class context of Book.
        assertEquals("export function formatTitle(book: Book): string;", contexts.get(0).getMethodSignature());
        assertEquals(List.of("", "export class Book"), classSignatures(contexts));

        // Occurrence 1 of formatTitle is its use in the method. The cache is filled on a
        // background thread, so the test polls up to 200 times every 25 ms, about five seconds,
        // until the use is cached.
        PsiElement used = identifier(library, "formatTitle", 1);
        for (int i = 0; i < 200 && !cache.checkContains(used); i++) {
            Thread.sleep(25);
        }
        // The second request, with the cache filled, gives the same number of contexts as the
        // first and reads the cache at least once.
        assertEquals(contexts.size(), contextInProject(project, library, "return formatTitle", cache).size());
        assertTrue(cacheHits.get() > 0);
    }

    @Test
    void resolvesEachImportedTextOnceWithinTheBudget() {
        TestProject project = new TestProject(dir);
        PsiFile library = project.library();
        // With a count of 2 and no cache, Library resolves to null because it is declared in the
        // current file. Book's first use gives its class, and a second use of the same text gives
        // null.
        ArkTSResolveTool tool = new ArkTSResolveTool(2, library, project.project, null);
        assertNull(tool.resolveSingleElement(identifier(library, "Library", 0)));
        assertEquals("Book", ((JavaScriptClassDeclaration) tool.resolveSingleElement(identifier(library, "Book", 1)))
                .getName());
        assertNull(tool.resolveSingleElement(identifier(library, "Book", 2)));
        assertInstanceOf(JavaScriptFunctionDeclaration.class,
                tool.resolveSingleElement(identifier(library, "formatTitle", 1)));
        // After a tool with a count of 1 has resolved Book, formatTitle gives null.
        ArkTSResolveTool spent = new ArkTSResolveTool(1, library, project.project, null);
        spent.resolveSingleElement(identifier(library, "Book", 1));
        assertNull(spent.resolveSingleElement(identifier(library, "formatTitle", 1)));
    }

    @Test
    void returnsAListThatTheWorkerNoLongerChangesAfterTheTimeout() throws InterruptedException {
        TestProject project = new TestProject(dir);
        PsiFile library = project.library();
        Object gate = new Object();
        ArkTsXlContextFileCache slowCache = new ArkTsXlContextFileCache() {
            @Override
            public boolean checkContains(PsiElement element) {
                synchronized (gate) {
                    return super.checkContains(element);
                }
            }
        };
        ArkTSResolveTool tool = new ArkTSResolveTool(30, library, project.project, slowCache);
        List<PsiElement> resolved;
        // Holding gate blocks the worker inside checkContains, so resolveElements must come back
        // empty after its timeout. After 300 ms, with gate released and the worker free to run,
        // the returned list is still empty.
        synchronized (gate) {
            resolved = tool.resolveElements(List.of(identifier(library, "Book", 1)));
        }
        Thread.sleep(300);
        assertTrue(resolved.isEmpty());
    }

    @Test
    void resolvesNothingInTheCurrentFileOrUnderOhModules() {
        TestProject project = new TestProject(dir);
        project.file("oh_modules/helper/Index.ets", "export class Helper {\n}\n");
        PsiFile file = project.file("Current.ets", "import { Helper } from 'helper';\nimport { Local } from './Current';\n"
                + "export class Local {\n  helper: Helper = new Helper();\n}\n");
        ArkTSResolveTool tool = new ArkTSResolveTool(30, file, project.project, null);
        // Helper is defined under oh_modules and Local in the current file, so both give null.
        assertNull(tool.resolveSingleElement(identifier(file, "Helper", 1)));
        assertNull(tool.resolveSingleElement(identifier(file, "Local", 1)));
    }

    @Test
    void resolvesADefinitionInAMethodToItsClass() {
        TestProject project = new TestProject(dir);
        PsiFile library = project.library();
        PsiElement method = identifier(project.file("model/Book.ets", TestProject.BOOK), "describe", 0);
        // This cache claims to hold every element and maps each one to Book's describe method. The
        // tool is expected to return the class Book that contains the method, not the method
        // itself.
        ArkTsXlContextFileCache cache = new ArkTsXlContextFileCache() {
            @Override
            public boolean checkContains(PsiElement element) {
                return true;
            }

            @Override
            public PsiElement getCacheClass(PsiElement element) {
                return method;
            }
        };
        PsiElement resolved = new ArkTSResolveTool(30, library, project.project, cache)
                .resolveSingleElement(identifier(library, "Book", 1));
        assertEquals("Book", ((JavaScriptClassDeclaration) resolved).getName());
    }

    @Test
    void readsTheParametersAndBodyOfTheMethodAtTheCursorAndTheClassFields() {
        TestProject project = new TestProject(dir);
        project.file("model/Book.ets", TestProject.BOOK);
        project.file("utils/BookUtils.ets", TestProject.BOOK_UTILS);
        for (String name : List.of("Shelf", "Reader", "Pen")) {
            project.file(name + ".ets", "export class " + name + " {\n}\n");
        }
        // Hall imports five names. Only show holds the cursor, and Pen is used only in write.
        PsiFile file = project.file("Hall.ets", "import { Book } from './model/Book';\n"
                + "import { formatTitle } from './utils/BookUtils';\nimport { Shelf } from './Shelf';\n"
                + "import { Reader } from './Reader';\nimport { Pen } from './Pen';\n\nexport class Hall {\n"
                + "  write(): void {\n    let pen = new Pen();\n  }\n\n  show(reader: Reader): string {\n"
                + "    return formatTitle(new Book('a'));\n  }\n\n  shelf: Shelf = new Shelf();\n}\n");
        // The expected contexts are the field type Shelf, Book and formatTitle from show's body,
        // and show's parameter type Reader, in that order. Pen, used only in the other method, is
        // absent.
        assertEquals(List.of("export class Shelf", "export class Book", "", "export class Reader"),
                classSignatures(contextInProject(project, file, "return formatTitle", null)));
    }

    @Test
    void keepsTheLongestPrefixWithinTheBudget() {
        TestProject project = new TestProject(dir);
        project.file("Fns.ets", "export function small1(): void {\n}\nexport function small2(): void {\n}\n");
        // Big's 60 fields, each with a long initializer, make its context far longer than a
        // one-line function header.
        project.file("Big.ets", "export class Big {\n" + IntStream.range(0, 60)
                .mapToObj(i -> "  field" + i + ": string = 'a long enough initial value';\n")
                .collect(Collectors.joining()) + "}\n");
        PsiFile file = project.file("Run.ets", "import { small1, small2 } from './Fns';\nimport { Big } from './Big';\n"
                + "function run(): void {\n  small1();\n  let big = new Big();\n  small2();\n}\n");
        // Only small1 is kept: the kept contexts stop at the first one that does not fit, so
        // small2 is dropped although it follows Big and is small.
        List<Context> contexts = contextInProject(project, file, "small1()", null);
        assertEquals(List.of("export function small1(): void;"),
                contexts.stream().map(Context::getMethodSignature).collect(Collectors.toList()));
    }

    /** Writes the text and gives the two parts of the text below 'at', joined by '|'. */
    private String below(String text, String at) {
        PsiFile file = new TestProject(dir).file("Below.ets", text);
        // Joins the two parts with '|', so an empty result on both sides reads "|".
        Pair<String, String> below = extractor.getBelowTextForFunctionCompletion(file, TestProject.offsetOf(file, at));
        return below.first + "|" + below.second;
    }

    @Test
    void givesTheTextBelowTheCursorInAndAfterTheMember() {
        PsiFile library = new TestProject(dir).library();
        Pair<String, String> below = extractor.getBelowTextForFunctionCompletion(library,
                TestProject.offsetOf(library, "return formatTitle"));
        // The first part runs from the cursor to the method's closing brace, and the second holds
        // what follows it, "}\n".
        assertEquals("return formatTitle(first);\n  }", below.first);
        assertEquals("}\n", below.second);
    }

    @Test
    void boundsArrowsByTheirVariableOrFieldAndFunctionsByThemselvesAndGivesNothingOutside() {
        String arrow = "const twice = (a: number) => {\n  return a * 2;\n};\n\n\nlet x = 1;\n";
        // For an arrow in a const, the first part ends after "};", and the second starts at the
        // next statement, with the blank lines between left out.
        assertEquals("a * 2;\n};|let x = 1;\n", below(arrow, "a * 2"));
        // A cursor outside any function or arrow gives two empty parts.
        assertEquals("|", below(arrow, "x = 1"));
        // For an arrow assigned to a class field, the first part ends at the arrow's brace and the
        // field's ";" starts the second part.
        assertEquals("return 1;\n  }|;\n}\n", below("class A {\n  run = () => {\n    return 1;\n  };\n}\n", "return 1"));
        // For a function declaration, the first part ends at its own "}", and the blank line after
        // it is left out of the second part.
        assertEquals("let y = 1;\n}|let x = 1;\n", below("function f(): void {\n  let y = 1;\n}\n\nlet x = 1;\n", "let y"));
    }

    @Test
    void givesTheProjectClassesThatTheFileReferences() {
        TestProject project = new TestProject(dir);
        PsiFile library = project.library();
        // From offset 0 with false, only the class Book is found among the library's references.
        assertEquals(List.of("export class Book"), classSignatures(ArkTSXlExtractor.getDependencyContextV2(
                project.project, library, 0, false)));
    }

    @Test
    void findsTheClassesThatNewExpressionsMembersAndTypesName() {
        TestProject project = new TestProject(dir);
        for (String name : List.of("A", "B", "C")) {
            project.file(name + ".ets", "export class " + name + " {\n}\n");
        }
        PsiFile file = project.file("Uses.ets", "import { A } from './A';\nimport { B } from './B';\n"
                + "import { C } from './C';\nlet a = new A();\nlet b = B.create();\nlet c: C;\n");
        // A new expression, a member access on the class name and a type annotation each count as
        // a reference, giving A, B and C in the order they are used.
        assertEquals(List.of("export class A", "export class B", "export class C"),
                classSignatures(ArkTSXlExtractor.getDependencyContextV2(project.project, file, 0, false)));
    }

    @Test
    void leavesOutLibraryAndSameFileClasses() {
        TestProject project = new TestProject(dir);
        project.file("model/Book.ets", TestProject.BOOK);
        project.file("oh_modules/helper/Index.ets", "export class Helper {\n}\n");
        PsiFile file = project.file("Current.ets", "import { Helper } from 'helper';\nclass Local {\n}\n"
                + "let a = new Helper();\nlet b = new Local();\n");
        // Helper under oh_modules and Local in the same file are both left out, and Book, present
        // but not referenced, gives nothing either.
        assertTrue(ArkTSXlExtractor.getDependencyContextV2(project.project, file, 0, false).isEmpty());
    }

    @Test
    void givesTheClassesOfTheEditorFiles() {
        TestProject project = new TestProject(dir);
        project.open("model/Book.ets", TestProject.BOOK, false);
        project.open("utils/BookUtils.ets", TestProject.BOOK_UTILS, false);
        PsiFile shelf = project.open("Shelf.ets", "export class Shelf {\n}\n", false);
        PsiFile library = project.open("Library.ets", TestProject.LIBRARY, true);
        List<String> classes = List.of("export class Book", "export class Shelf");
        // The current file Library is left out, and BookUtils gives no entry, so the open-file and
        // recently-edited contexts both give Book and Shelf.
        assertEquals(classes, classSignatures(ArkTSXlExtractor.getOpenedFilesContext(project.project, library, false)));
        assertEquals(classes, classSignatures(
                ArkTSXlExtractor.getRecentlyEditedFilesContext(project.project, library, false)));
        // With Shelf as the current file, the other windows give the class of Library.
        assertEquals(List.of("export class Library"), classSignatures(
                ArkTSXlExtractor.getOtherWindowsFileContext(project.project, shelf, false)));
    }

    @Test
    void readsOnlyTheLastTenFiles() {
        TestProject project = new TestProject(dir);
        IntStream.range(0, 12).forEach(i -> project.open("C" + i + ".ets", "class C" + i + " {\n}\n", false));
        // Twelve files are opened, and with a null current file only the last ten, C2 to C11, are
        // read.
        assertEquals(IntStream.range(2, 12).mapToObj(i -> "class C" + i).collect(Collectors.toList()),
                classSignatures(ArkTSXlExtractor.getOpenedFilesContext(project.project, null, false)));
    }

    @Test
    void findsTheMostFrequentFiles() {
        VirtualFile a = new VirtualFile(dir.resolve("A.ets"));
        VirtualFile b = new VirtualFile(dir.resolve("B.ets"));
        VirtualFile c = new VirtualFile(dir.resolve("C.ets"));
        // a appears three times, b twice and c once, so the top two are a then b.
        assertArrayEquals(new VirtualFile[] {a, b},
                ArkTSXlExtractor.findMostFrequent(List.of(List.of(a, b), List.of(a, c), List.of(a, b)), 5, 2, false));
    }

    @Test
    void limitsTheMostFrequentFilesAndLeavesOutTests() {
        VirtualFile a = new VirtualFile(dir.resolve("A.ets"));
        VirtualFile test = new VirtualFile(dir.resolve("BookTest.ets"));
        List<List<VirtualFile>> lists = List.of(List.of(a, test, test), List.of(a, test));
        // With true, BookTest, counted three times, ranks first.
        assertArrayEquals(new VirtualFile[] {test}, ArkTSXlExtractor.findMostFrequent(lists, 1, 1, true));
        // With false, the test file is left out and a remains.
        assertArrayEquals(new VirtualFile[] {a}, ArkTSXlExtractor.findMostFrequent(lists, 5, 1, false));
    }

    @Test
    void keepsOnlyArkTSFiles() {
        VirtualFile[] files = {new VirtualFile(dir.resolve("a.ets")), new VirtualFile(dir.resolve("b.ts")),
            new VirtualFile(dir.resolve("c.js")), new VirtualFile(dir.resolve("D.java")),
            new VirtualFile(dir.resolve("Makefile"))};
        // Files ending in .ets, .ts and .js are kept, while .java and a name with no extension are
        // dropped; isArkTSFile(null) is false.
        assertArrayEquals(new VirtualFile[] {files[0], files[1], files[2]},
                ArkTSXlExtractor.filterOutNonArkTSFiles(files));
        assertTrue(ArkTSXlExtractor.isArkTSFile("ets") && !ArkTSXlExtractor.isArkTSFile(null));
    }

    @Test
    void findsTheJavaClassOfAType() {
        TestProject project = new TestProject(dir);
        project.file("src/com/example/Foo.java", "package com.example;\nclass Foo {\n}\n");
        // A Java class in the project is found by its qualified type name, and a name with no
        // class gives null.
        assertEquals("com.example.Foo", ArkTSXlExtractor.findPsiClassByPsiType(project.project,
                new PsiType("com.example.Foo")).getQualifiedName());
        assertNull(ArkTSXlExtractor.findPsiClassByPsiType(project.project, new PsiType("com.example.Bar")));
    }
}
