/*
 * Turns a page selection, typed by the user or supplied by the system print spooler, into
 * zero-based page indices of the PDF actually received. fromInput keeps one inclusive 1-based span
 * and no range array, while fromSystem keeps the spooler's ranges and expected page count. resolve
 * then checks either form against the available page count.
 */
package io.localprint.hp1020;

import android.print.PageRange;
import android.util.Log;

import java.io.IOException;
import java.util.Arrays;
import java.util.BitSet;

final class PrintPages {
    private final int first;
    private final int last;
    /**
     * Page count recorded by the spooler; it is -1 for typed input, where it is not checked.
     */
    private final int expected;
    /**
     * Null marks typed input; fromSystem always stores an array, possibly empty.
     */
    private final PageRange[] ranges;

    private PrintPages(int first, int last, int expected, PageRange[] ranges) {
        this.first = first;
        this.last = last;
        this.expected = expected;
        this.ranges = ranges;
    }

    static PrintPages fromInput(String value) {
        String normalized = value.trim();
        if (normalized.isEmpty()) {
            return new PrintPages(1, Integer.MAX_VALUE, -1, null);
        }
        // Splits on a hyphen or dash, with spaces allowed around it. Limit -1 keeps trailing empty
        // parts, so 3- fails to parse instead of being read as 3. For example, 3 - 7 gives pages 3
        // to 7, and 7 gives just page 7.
        String[] parts = normalized.split("\\s*[-–—－]\\s*", -1);
        try {
            if (parts.length > 2) throw new NumberFormatException();
            int start = Integer.parseInt(parts[0]);
            int end = parts.length == 1 ? start : Integer.parseInt(parts[1]);
            if (start < 1 || end < start) throw new NumberFormatException();
            return new PrintPages(start, end, -1, null);
        } catch (NumberFormatException invalid) {
            throw new IllegalArgumentException("请输入页码，例如 7 或 3-7。");
        }
    }

    static PrintPages fromSystem(int expectedPages, PageRange[] systemRanges) {
        Log.i("HpPrintService",
            "Spool metadata pages=" + expectedPages
                + " ranges=" + Arrays.toString(systemRanges));
        return new PrintPages(
            1, Integer.MAX_VALUE, expectedPages,
            systemRanges != null ? systemRanges.clone() : new PageRange[0]);
    }

    int[] resolve(int available) throws IOException {
        if (available <= 0) throw new IOException("PDF 没有页面。");
        if (ranges == null) {
            // An open end means through the last page; for 3-7 with 10 pages this returns indices
            // 2 to 6.
            int end = last == Integer.MAX_VALUE ? available : last;
            if (first > available || end > available) {
                throw new IOException("此 PDF 只有 " + available + " 页。");
            }
            return consecutive(first - 1, end);
        }
        Log.i("HpPrintEngine",
            "Spool PDF actualPages=" + available + " expectedPages=" + expected);
        // An empty array or ALL_PAGES means the whole PDF, whose page count must then match the
        // expected count when one is known.
        if (ranges.length == 0 || ranges.length == 1 && PageRange.ALL_PAGES.equals(ranges[0])) {
            if (expected > 0 && expected != available) {
                throw new IOException("系统选页结果有误。收到 " + available
                    + " 页，系统记录为 " + expected
                    + " 页。请分享原 PDF 到 HP 离线打印，再输入原文档页码。");
            }
            return consecutive(0, available);
        }
        // The BitSet merges overlapping ranges and yields the indices in ascending order with no
        // duplicates; the ranges are zero-based and inclusive.
        BitSet selected = new BitSet(available);
        for (PageRange range : ranges) {
            if (range.getStart() >= available || range.getEnd() >= available) {
                throw new IOException("系统提供的页码超出收到的 PDF 范围。请在 HP 离线打印中选页。");
            }
            selected.set(range.getStart(), range.getEnd() + 1);
        }
        return selected.stream().toArray();
    }

    private static int[] consecutive(int first, int end) {
        int[] pages = new int[end - first];
        for (int i = 0; i < pages.length; i++) pages[i] = first + i;
        return pages;
    }
}
