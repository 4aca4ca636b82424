/*
 * Tests ArkTSPsiUtils on files written under a temporary folder. The tests cover finding the class
 * around an offset and accepting a class as a project class only when its name matches its file
 * and it lies outside oh_modules. They also cover building the signature context of a class and of
 * a top-level function. classOf takes the first class declaration in a file's tree.
 */
package com.huawei.code.spirit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.ace.language.psi.JavaScriptClassDeclaration;
import com.huawei.ace.language.psi.query.JavaScriptFunction;
import com.huawei.code.spirit.utils.ArkTSPsiUtils;
import com.huawei.localcore.common.model.Context;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArkTSPsiUtilsTest {
    @TempDir
    Path dir;

    private static JavaScriptClassDeclaration classOf(PsiFile file) {
        return PsiTreeUtil.findChildOfType(file, JavaScriptClassDeclaration.class);
    }

    @Test
    void findsTheClassAtAnOffset() {
        PsiFile file = new TestProject(dir).file("Mixed.ets", "class A {\n  run(): void {\n  }\n}\nfunction f(): void {\n}\n");
        // An offset inside run's body gives the enclosing class A.
        assertEquals(classOf(file), ArkTSPsiUtils.getPsiClass(file, TestProject.offsetOf(file, "void {\n  }")));
        // An offset inside the top-level function f gives null, since no class encloses it.
        assertNull(ArkTSPsiUtils.getPsiClass(file, TestProject.offsetOf(file, "f()")));
    }

    @Test
    void tellsAProjectClassByItsFileName() {
        assertTrue(ArkTSPsiUtils.isProjectFileExcludeLib(classOf(new TestProject(dir).file("Book.ets", TestProject.BOOK))));
    }

    @Test
    void rejectsClassesNamedApartFromTheirFileOrInLibraries() {
        TestProject project = new TestProject(dir);
        // The same Book class text in Shelf.ets is rejected because the names differ, and in
        // oh_modules it is rejected even though the file is named Book.ets.
        assertFalse(ArkTSPsiUtils.isProjectFileExcludeLib(classOf(project.file("Shelf.ets", TestProject.BOOK))));
        assertFalse(ArkTSPsiUtils.isProjectFileExcludeLib(classOf(project.file("oh_modules/lib/Book.ets",
                TestProject.BOOK))));
    }

    @Test
    void givesTheSignaturesOfAClassAndAFunction() {
        TestProject project = new TestProject(dir);
        PsiFile book = project.file("model/Book.ets", TestProject.BOOK);
        Context context = ArkTSPsiUtils.getContextByClass(classOf(book));
        // The class signature is its header without the body, and the field signature keeps each
        // initializer, one field per line.
        assertEquals("export class Book", context.getClassSignature());
        assertEquals("title: string = '';\npages: number = 0;", context.getFieldSignature());
        // The constructor and methods appear as headers ending in ";", one per line in declaration
        // order, and the file path is the virtual file's full path.
        assertEquals("constructor(title: string);", context.getConstructorSignature());
        assertEquals("describe(): string;\nisLong(): boolean;", context.getMethodSignature());
        assertEquals(book.getVirtualFile().getPath(), context.getFilePath());
        PsiFile utils = project.file("utils/BookUtils.ets", TestProject.BOOK_UTILS);
        // A function context carries only the exported header of the function, ending in ";", as
        // its method signature.
        assertEquals("export function formatTitle(book: Book): string;",
                ArkTSPsiUtils.getContextByFunction(PsiTreeUtil.findChildOfType(utils, JavaScriptFunction.class))
                        .getMethodSignature());
    }
}
