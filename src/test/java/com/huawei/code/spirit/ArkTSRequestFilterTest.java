/*
 * Tests when ArkTSRequestFilter suppresses a completion request, where true means suppressed.
 * pause takes a text with a '|' at the cursor, removes the marker, opens the rest as the selected
 * Index.ets and hands the filter the text above and below the cursor. pauseInMethod places one
 * line inside a method body that already holds a statement.
 */
package com.huawei.code.spirit;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.code.spirit.requestfilter.ArkTSRequestFilter;
import com.intellij.psi.PsiFile;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArkTSRequestFilterTest {
    @TempDir
    Path dir;

    /** Opens the text with the cursor at '|' and asks the filter. */
    private boolean pause(String textWithCursor) {
        // The marker is removed before the file is opened, so the marker's index in the marked
        // text is the cursor offset in the opened text.
        int offset = textWithCursor.indexOf('|');
        String text = textWithCursor.substring(0, offset) + textWithCursor.substring(offset + 1);
        TestProject project = new TestProject(dir);
        PsiFile file = project.open("Index.ets", text, true);
        return ArkTSRequestFilter.arkTsFilterPause(project.editor(), text.substring(0, offset),
                text.substring(offset), file);
    }

    private boolean pauseInMethod(String line) {
        return pause("class A {\n  run(): void {\n    let a = 1;\n    " + line + "\n  }\n}\n");
    }

    @Test
    void letsAnOrdinaryRequestThrough() {
        assertFalse(pauseInMethod("|"));
    }

    @Test
    void suppressesTestFilesAndUiDecorators() {
        // Importing from '@ohos/hypium' suppresses even an ordinary cursor, and so does a struct
        // body under each of @Component, @Builder and @Entry.
        assertTrue(pause("import { describe } from '@ohos/hypium';\nfunction run(): void {\n  let a = 1;\n  |\n}\n"));
        for (String decorator : List.of("@Component", "@Builder", "@Entry")) {
            assertTrue(pause(decorator + "\nstruct A {\n  build() {\n    let a = 1;\n    |\n  }\n}\n"));
        }
    }

    @Test
    void suppressesEmptyFunctionsWithoutDocComment() {
        // An empty body suppresses the request unless a doc comment stands above the method,
        // function or arrow. A body holding only a blank line also counts as empty.
        assertTrue(pause("class A {\n  run(): void {|}\n}\n"));
        assertFalse(pause("class A {\n  /** Runs the task. */\n  run(): void {|}\n}\n"));
        assertTrue(pause("function run(): void {\n  |\n}\n"));
        assertTrue(pause("let run = () => {|};\n"));
        assertFalse(pause("/** Runs the task. */\nfunction run(): void {|}\n"));
        assertFalse(pause("/** Runs the task. */\nlet run = () => {|};\n"));
    }

    @Test
    void suppressesInsideStringsNumbersAndWords() {
        // Suppressed when the cursor is inside a string, a number or a comment word, just before a
        // number, or at the end of an identifier. A cursor before an identifier after "of " lets
        // the request through.
        assertTrue(pauseInMethod("let s = 'ab|';"));
        assertTrue(pauseInMethod("let n = 1|;"));
        assertTrue(pauseInMethod("let b = 2 + |3;"));
        assertTrue(pauseInMethod("// de|fg"));
        assertTrue(pauseInMethod("let c = first|;"));
        assertFalse(pauseInMethod("for (const x of |items) {}"));
    }
}
