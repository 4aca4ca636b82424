/*
 * Finds, among other ArkTS files in the project, the code window whose non-keyword tokens best
 * match the text around the caret, and returns that window's text. doSearch resolves the editor's
 * PSI file and records it in the shared windowSplit, then gathers candidate files. It extracts the
 * query snippet, which also stores its line range on windowSplit, before asking windowSplit for
 * window positions. Each window is scored by Jaccard similarity and each file keeps its best
 * window. The highest-scoring window overall wins, and an empty string means nothing matched or no
 * context could be extracted.
 */
package com.huawei.code.spirit.localcodesearch.handler;

import com.huawei.code.spirit.xl.ArkTSLanSupport;
import com.huawei.code.spirit.xl.ArkTSWindowSplit;
import com.huawei.code.spirit.xl.ArkTSXlExtractor;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class handles ArkTS local code search, it is responsible for extract the window around trigger point and finding
 * the best window by finding the window with highest jaccard similarity to the extracted window of trigger point.
 */
public class ArkTSLocalCodeSearchHandler {
    private static final Logger log = LoggerFactory.getLogger(ArkTSLocalCodeSearchHandler.class);
    private static final String EXTRACT_ABOVE = "Above";
    private static final String EXTRACT_BELOW = "Below";
    private static final String EXTRACT_NONE = "None";
    /**
     * Because the filter in doSearch uses a strict greater-than, a window sharing no token with
     * the query (score 0.0) is discarded rather than kept as a weak match.
     */
    private static final double SIMILARITY_THRESHOLD = 0.0d;
    /**
     * Caps only the files added from the recent and open editor lists; imported files are all
     * added first without limit, so more than 20 imports leaves no room for any others.
     */
    private static final int MAX_CLASS_NUM_TO_SEARCH = 20;
    private ArkTSLanSupport arkTsSupport = new ArkTSLanSupport();
    private ArkTSXlExtractor xlExtractor = new ArkTSXlExtractor();

    /**
     * Shared across calls and mutated per search: doSearch sets the current file, and
     * extractContextAroundTriggerPoint sets its start and end lines, so one handler instance
     * carries state from its last search.
     */
    private ArkTSWindowSplit windowSplit = new ArkTSWindowSplit();

    /**
     * Get the retrieved code snippet
     *
     * @param project The project currently in focus in the IDE
     * @param editor The editor currently in focus in the IDE
     * @param offSet The offset of the trigger point
     * @return Best retrieved code snippet in the project
     */
    public String doSearch(Project project, Editor editor, int offSet) {
        // The PSI lookup runs inside a read action because it reads the PSI model.
        PsiFile psiFile = ReadAction.compute(() -> PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument()));
        windowSplit.setCurrentFile(psiFile);

        List<PsiFile> classesOfInterest = getClassesOfInterest(project, psiFile);
        log.info("[number of interested classes]: {}", classesOfInterest.size());

        // Extraction runs before getClassWindowPositions below, so windowSplit already holds the
        // query's line range when window positions are computed.
        Pair<String, String> resultOfExtraction = extractContextAroundTriggerPoint(project, psiFile, offSet);
        String searchQuery = resultOfExtraction.getLeft();
        String typeOfExtraction = resultOfExtraction.getRight();
        // EXTRACT_NONE is returned when no element or document exists at the offset; the search
        // then stops with an empty result.
        if (typeOfExtraction.equals(EXTRACT_NONE)) {
            return "";
        }
        // Query tokens are computed once and compared against every window's tokens.
        Set<String> nonKeyWordTokens = arkTsSupport.extractNonArkTsKeyWordTokens(searchQuery);
        Map<PsiFile, List<TextRange>> classWindowPositions = windowSplit.getClassWindowPositions(classesOfInterest);
        Iterator<Map.Entry<PsiFile, List<TextRange>>> it = classWindowPositions.entrySet().iterator();
        List<Pair<PsiFile, SimpleEntry<TextRange, Double>>> resultList = new ArrayList<>();

        while (it.hasNext()) {
            Map.Entry<PsiFile,List<TextRange>> entry = it.next();
            PsiFile clazz = entry.getKey();
            List<TextRange> ranges = entry.getValue();
            // Each window is scored against the query, zero scores are dropped, and the rest are
            // sorted highest first so index 0 is the file's best window; for example, query
            // {a,b,c} against window {b,c,d} shares 2 of 4 tokens, scoring 0.5.
            List<SimpleEntry<TextRange, Double>> ordered = ranges.stream()
                    .map(range -> new SimpleEntry<>(
                            range,
                            calculateJaccardSimilarity(
                                    nonKeyWordTokens, arkTsSupport.extractNonArkTsKeyWordTokens(windowSplit.getWindowContent(clazz, range)))))
                    .filter(simpleEntry -> simpleEntry.getValue() > SIMILARITY_THRESHOLD)
                    .sorted(Entry.comparingByValue(Comparator.reverseOrder()))
                    .collect(Collectors.toList());
            if (!ordered.isEmpty()) {
                resultList.add(Pair.of(clazz, ordered.get(0)));
            }
        }

        // The sort is descending by score, and equal scores compare as 0; List.sort is stable, so
        // ties keep candidate order and an earlier file in classesOfInterest wins.
        resultList.sort((p1, p2) -> {
            if (p1.getRight().getValue().equals(p2.getRight().getValue())) {
                return 0;
            } else {
                return p1.getRight().getValue() - p2.getRight().getValue() > 0 ? -1 : 1;
            }
        });

        if (!resultList.isEmpty()) {
            Pair<PsiFile, SimpleEntry<TextRange, Double>> result = resultList.get(0);
            PsiFile psiClass = result.getLeft();
            TextRange range = result.getRight().getKey();
            // With a shift of zero, getWindowContentWithOffset returns the chosen window
            // unchanged.
            int shiftOffSet = 0;
            return getWindowContentWithOffset(psiClass, range, shiftOffSet);
        }
        return "";
    }

    public Pair<String, String> extractContextAroundTriggerPoint(Project project, PsiFile psiFile, int offset) {
        PsiElement psiElement = arkTsSupport.getCurrentElement(project, psiFile, offset);
        Document document = PsiDocumentManager.getInstance(psiFile.getProject()).getDocument(psiFile);
        if (psiElement != null && document != null) {
            TextRange tr = psiElement.getTextRange();
            int elementStartLineIndex = document.getLineNumber(tr.getStartOffset());
            int elementEndLineIndex = document.getLineNumber(tr.getEndOffset());
            int triggerPointLineIndex = document.getLineNumber(offset);
            // Left is used as the first line to extract above the trigger, and Right as the last
            // line below it.
            Pair<Integer, Integer> minAboveAndMaxBelow = windowSplit.calculateRangeOfExtraction(triggerPointLineIndex, elementStartLineIndex, elementEndLineIndex);
            int numberOfAboveContentLines = triggerPointLineIndex - minAboveAndMaxBelow.getLeft();
            int numberOfBelowContentLines = minAboveAndMaxBelow.getRight() - triggerPointLineIndex;
            if (numberOfAboveContentLines >= numberOfBelowContentLines) {
                int startOffset = document.getLineStartOffset(minAboveAndMaxBelow.getLeft());
                int endOffset = document.getLineEndOffset(triggerPointLineIndex);
                windowSplit.setStartLineOfCurrentFile(minAboveAndMaxBelow.getLeft());
                windowSplit.setEndLineOfCurrentFile(triggerPointLineIndex);
                return Pair.of(document.getText(new TextRange(startOffset, endOffset)), EXTRACT_ABOVE);
            } else {
                int startOffset = document.getLineStartOffset(triggerPointLineIndex);
                int endOffset = document.getLineEndOffset(minAboveAndMaxBelow.getRight());
                windowSplit.setStartLineOfCurrentFile(triggerPointLineIndex);
                windowSplit.setEndLineOfCurrentFile(minAboveAndMaxBelow.getRight());
                return Pair.of(document.getText(new TextRange(startOffset, endOffset)), EXTRACT_BELOW);
            }
        }
        return Pair.of("", EXTRACT_NONE);
    }

    public String getWindowContentWithOffset(PsiFile psiClass, TextRange range, int offSet) {
        if (offSet == 0) {
            return windowSplit.getWindowContent(psiClass, range);
        } else {
            PsiFile f = psiClass.getContainingFile();
            TextRange classTextRange = psiClass.getTextRange();
            Document fileDocument = PsiDocumentManager.getInstance(psiClass.getProject()).getDocument(f);
            if (fileDocument != null) {
                int minStartLineNumber = fileDocument.getLineNumber(classTextRange.getStartOffset());
                int maxEndLineNumber = fileDocument.getLineNumber(classTextRange.getEndOffset());

                int startLineNumberBase = fileDocument.getLineNumber(range.getStartOffset());
                int endLineNumberBase = fileDocument.getLineNumber(range.getEndOffset());
                int endLineNumber;
                int startLineNumber;
                if (offSet > 0) {
                    endLineNumber = endLineNumberBase + offSet;
                    if (endLineNumber > maxEndLineNumber) {
                        endLineNumber = maxEndLineNumber;
                        startLineNumber = startLineNumberBase + (endLineNumber - endLineNumberBase);
                    } else {
                        startLineNumber = startLineNumberBase + offSet;
                    }
                } else {
                    // For a negative shift the start is clamped at the first line, and the end
                    // moves back only as far as the start actually moved.
                    startLineNumber = startLineNumberBase + offSet;
                    if (startLineNumber < minStartLineNumber) {
                        startLineNumber = minStartLineNumber;
                        endLineNumber = endLineNumberBase - (startLineNumberBase - startLineNumber);
                    } else {
                        endLineNumber = endLineNumberBase + offSet;
                    }
                }
                int shiftedStartIndex = fileDocument.getLineStartOffset(startLineNumber);
                int shiftedEndIndex = fileDocument.getLineEndOffset(endLineNumber);
                return fileDocument.getText(new TextRange(shiftedStartIndex, shiftedEndIndex));
            }else{
                return "";
            }
        }
    }

    /**
     * Computes |A ∩ B| / |A ∪ B| using copies, so neither argument is modified. Two empty sets
     * give 0.0 rather than dividing by zero.
     */
    public double calculateJaccardSimilarity(Set<String> tokenSet1, Set<String> tokenSet2) {
        Set<String> union = new HashSet<>(tokenSet1);
        union.addAll(tokenSet2);
        Set<String> intersection = new HashSet<>(tokenSet1);
        intersection.retainAll(tokenSet2);
        if (union.size() > 0) {
            return (double) intersection.size() / union.size();
        }
        return 0.0d;
    }

    /**
     * Builds the candidate list in priority order: imported files first, then recently edited,
     * then open active, then open inactive files. Each later group skips files already present and
     * fills only the slots left under MAX_CLASS_NUM_TO_SEARCH. The limit argument is evaluated
     * once, before its stream runs, so each group's slot count is fixed from the list size at that
     * moment.
     */
    public List<PsiFile> getClassesOfInterest(Project project, PsiFile psiFile) {
        final List<PsiFile> classesOfInterest = new ArrayList<>();
        classesOfInterest.addAll(arkTsSupport.getImportedPsiFile(project, psiFile));

        PsiManager psiManager = PsiManager.getInstance(project);

        VirtualFile[] recentlyEditedFiles = ArkTSXlExtractor.filterOutNonArkTSFiles(ArkTSXlExtractor.getRecentlyEditedFiles(project));
        Arrays.stream(recentlyEditedFiles)
                .map(psiManager::findFile)
                .filter(file -> !classesOfInterest.contains(file))
                .limit(Math.max(MAX_CLASS_NUM_TO_SEARCH - classesOfInterest.size(), 0))
                .forEachOrdered(classesOfInterest::add);

        VirtualFile[] openedActiveFiles = ArkTSXlExtractor.filterOutNonArkTSFiles(ArkTSXlExtractor.getOpenedActivatedFiles(project));
        Arrays.stream(openedActiveFiles)
                .map(psiManager::findFile)
                .filter(clazz -> !classesOfInterest.contains(clazz))
                .limit(Math.max(MAX_CLASS_NUM_TO_SEARCH - classesOfInterest.size(), 0))
                .forEachOrdered(classesOfInterest::add);

        VirtualFile[] openedInActiveFiles = ArkTSXlExtractor.filterOutNonArkTSFiles(ArkTSXlExtractor.getOpenedInactiveFiles(project));
        Arrays.stream(openedInActiveFiles)
                .map(psiManager::findFile)
                .filter(clazz -> !classesOfInterest.contains(clazz))
                .limit(Math.max(MAX_CLASS_NUM_TO_SEARCH - classesOfInterest.size(), 0))
                .forEachOrdered(classesOfInterest::add);

        return classesOfInterest;
    }

    public ArkTSWindowSplit getWindowSplit() {
        return windowSplit;
    }
}
