/*
 * Cuts files into line-based text windows and returns their offset ranges per file. Each file is
 * capped at 4000 lines; longer-than-40-line files get 40-line windows sliding by a step sized so
 * that about 100 windows cover the file, and shorter files get a single range. For the file set
 * with setCurrentFile, the line span given by the start and end setters is left out: sliding
 * windows touching it are dropped and a short file keeps only the lines before and after it. Those
 * setters must be called before getClassWindowPositions for the exclusion to apply.
 */
package com.huawei.code.spirit.xl;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 按照窗口分割当前的文件
 */
public class ArkTSWindowSplit {

    private static final Logger log = LoggerFactory.getLogger(ArkTSWindowSplit.class);
    // 定义一个窗口
    public static final int WINDOW_SIZE = 40;
    // 最小窗口步长
    private static final int MIN_WINDOW_STEP = 2;
    // 最大窗口数量
    private static final int MAX_WINDOW_NUM = 100;
    // 窗口加载最大行数
    private static final int MAX_LINES_LOADED = 4000;
    // 当前文件开始行数
    private int startLineOfCurrentFile;
    // 当前文件结束行数
    private int endLineOfCurrentFile;
    // 当前选中文件 为ArkTS首选文件服务
    private PsiFile currentFile;

    /**
     * Every file gets an entry, possibly an empty list, such as for a short current file whose
     * whole span is the selected span.
     */
    public Map<PsiFile, List<TextRange>> getClassWindowPositions(List<PsiFile> classesOfInterest) {
        // 获取窗口坐标
        Map<PsiFile, List<TextRange>> classWindowPositions = new HashMap<>();
        for (PsiFile psiClass : classesOfInterest) {
            List<TextRange> windowPositions = calculateWindowPositions(psiClass);
            classWindowPositions.put(psiClass, windowPositions);
        }
        return classWindowPositions;
    }

    /**
     * Any element works, as its containing file's document is read; the range must lie within that
     * document.
     */
    public String getWindowContent(PsiFile psiClass, TextRange range) {
        PsiFile f = psiClass.getContainingFile();
        // 获取当前文件的doc对象
        Document fileDocument = PsiDocumentManager.getInstance(psiClass.getProject())
                .getDocument(f);
        return fileDocument.getText(range);
    }

    /**
     * 以centralLineIndex为中心，在起止行范围内上下各最多取一个窗口的行数
     *
     * @param centralLineIndex 中心行
     * @param startLineIndex 起始行
     * @param endLineIndex 结束行
     * @return 提取范围的起止行
     */
    public Pair<Integer, Integer> calculateRangeOfExtraction(int centralLineIndex, int startLineIndex,
                                                             int endLineIndex) {
        // 计算上面的行数
        int numAvailableAboveLines = centralLineIndex - startLineIndex;
        // 计算下面的行数
        int numAvailableBelowLines = endLineIndex - centralLineIndex;
        // Both sides are clamped independently; with central 100, start 10 and end 120, 90 lines
        // above exceed 40 so the start becomes 60, while only 20 lie below so the end stays 120,
        // giving (60, 120).
        int startLineOfInterest;
        if (numAvailableAboveLines > WINDOW_SIZE) {
            // 如果上面的行数超出窗口大小 则取上面的40行
            startLineOfInterest = centralLineIndex - WINDOW_SIZE;
        } else {
            startLineOfInterest = startLineIndex;
        }
        int endLineOfInterest;
        if (numAvailableBelowLines > WINDOW_SIZE) {
            endLineOfInterest = centralLineIndex + WINDOW_SIZE;
        } else {
            endLineOfInterest = endLineIndex;
        }
        return Pair.of(startLineOfInterest, endLineOfInterest);
    }

    /**
     * calculate position of current file slided window 计算当前文件滑窗坐标
     *
     * @param psiFile 当前的文件
     * @return 窗口坐标
     */
    private List<TextRange> calculateWindowPositions(PsiFile psiFile) {
        List<TextRange> windowPositions = new ArrayList<>();
        // 获取当前引用文件的坐标范围
        TextRange textRange = psiFile.getTextRange();
        // 起始行坐标
        int startOffset = textRange.getStartOffset();
        // 结束行坐标
        int endOffset = textRange.getEndOffset();

        // 获取当前文件的doc对象
        Document fileDocument = PsiDocumentManager.getInstance(psiFile.getProject())
                .getDocument(psiFile.getContainingFile());
        // 行range 对应到文件行的开始结束行
        int startLineIndex = fileDocument.getLineNumber(startOffset);
        int endLineIndex = fileDocument.getLineNumber(endOffset);
        // 类最大去4000行
        if (endLineIndex - startLineIndex + 1 > MAX_LINES_LOADED) {
            endLineIndex = startLineIndex + MAX_LINES_LOADED - 1;
        }
        // 总行数
        int totalLineNum = endLineIndex - startLineIndex + 1;

        // 总行数大于一个窗口
        if (totalLineNum > WINDOW_SIZE) {
            // The current file is recognised by equals; only its windows are filtered against the
            // selected span.
            addLongerFile(windowPositions, psiFile.equals(currentFile), fileDocument, startLineIndex, endLineIndex);
        } else {
            addShorterFile(windowPositions, psiFile, fileDocument, startLineIndex, endLineIndex);
        }
        return windowPositions;
    }

    private void addShorterFile(List<TextRange> windowPositions, PsiFile psiFile, Document fileDocument,
            int currentStartLineIndex, int currentEndLineIndex) {
        // 如果是当前选中文件
        if (psiFile.equals(currentFile)) {
            // 如果实际的起点等于当前选中的文件的起点
            if (currentStartLineIndex == startLineOfCurrentFile) {
                // 实际的选中的文件截止到结尾行大于 当前的文件结尾行
                if (endLineOfCurrentFile > currentEndLineIndex) {
                    log.info("not need to add");
                } else {
                    if (endLineOfCurrentFile == currentEndLineIndex) {
                        log.info("same each other");
                    } else {
                        windowPositions.add(
                                new TextRange(fileDocument.getLineStartOffset(endLineOfCurrentFile + 1),
                                        fileDocument.getLineEndOffset(currentEndLineIndex)));
                    }
                }
            } else {
                // 小的那端需要加
                windowPositions.add(
                        new TextRange(fileDocument.getLineStartOffset(currentStartLineIndex),
                                fileDocument.getLineEndOffset(startLineOfCurrentFile - 1)));
                if (endLineOfCurrentFile < currentEndLineIndex) {
                    windowPositions.add(
                            new TextRange(fileDocument.getLineStartOffset(endLineOfCurrentFile + 1),
                                    fileDocument.getLineEndOffset(currentEndLineIndex)));
                } else {
                    log.info("not need to add");
                }
            }
        } else {
            // Other short files are added whole as their text range, not snapped to lines.
            windowPositions.add(psiFile.getTextRange());
        }
    }

    private void addLongerFile(List<TextRange> windowPositions, boolean currentFileFlag, Document fileDocument,
            int currentStartLineIndex, int currentEndLineIndex) {
        // 滑窗
        int totalLineNum = currentEndLineIndex - currentStartLineIndex + 1;
        int estimatedMinStep = (int) Math.ceil((totalLineNum - WINDOW_SIZE) * 1.0 / MAX_WINDOW_NUM);
        if (estimatedMinStep < MIN_WINDOW_STEP) {
            estimatedMinStep = MIN_WINDOW_STEP;
        }

        boolean windowSlidFlag = true;
        int startLineIndex = currentStartLineIndex;
        int endLineIndex = startLineIndex + WINDOW_SIZE - 1;
        while (windowSlidFlag) {
            // 添加当前窗口 首先判断是否是当前文件
            if (currentFileFlag) {
                // 选中的文件开始行数大于窗口的结束 或者 选中的结束的文件小于窗口开始
                if (startLineOfCurrentFile > endLineIndex || endLineOfCurrentFile < startLineIndex) {
                    windowPositions.add(
                            new TextRange(fileDocument.getLineStartOffset(startLineIndex),
                                    fileDocument.getLineEndOffset(endLineIndex)));
                }
            } else {
                windowPositions.add(
                        new TextRange(fileDocument.getLineStartOffset(startLineIndex),
                                fileDocument.getLineEndOffset(endLineIndex)));
            }

            // 窗口滑出界
            if (endLineIndex + estimatedMinStep <= currentEndLineIndex) {
                startLineIndex += estimatedMinStep;
                endLineIndex += estimatedMinStep;
            } else {
                int step = currentEndLineIndex - endLineIndex;
                endLineIndex += step;
                startLineIndex += step;
                // The window moved to end on the last line is added by one more pass.
                windowSlidFlag = step > 0;
            }
        }
    }

    /**
     * Zero-based line index, as Document.getLineNumber gives, of the first selected line in the
     * current file; it stays 0 until set.
     */
    public void setStartLineOfCurrentFile(int startLineOfCurrentFile) {
        this.startLineOfCurrentFile = startLineOfCurrentFile;
    }

    public int getStartLineOfCurrentFile() {
        return this.startLineOfCurrentFile;
    }

    /**
     * Zero-based index of the last selected line; short files compare it with their last line to
     * decide whether a tail range is added.
     */
    public void setEndLineOfCurrentFile(int endLineOfCurrentFile) {
        this.endLineOfCurrentFile = endLineOfCurrentFile;
    }

    public int getEndLineOfCurrentFile() {
        return this.endLineOfCurrentFile;
    }

    /**
     * Compared with each file by equals; left null, no file is treated as current and nothing is
     * excluded.
     */
    public void setCurrentFile(PsiFile currentFile) {
        this.currentFile = currentFile;
    }

}
