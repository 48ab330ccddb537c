/*
 * Scores a masked QR matrix, where 1 is a dark cell and 0 a light one, with four penalty rules:
 * long runs, 2x2 blocks, finder-like sequences, and dark/light imbalance. Each rule returns an int
 * that grows with the number of patterns it finds. getDataMaskBit states, for each of the eight
 * mask patterns, which cells it selects. The two isWhite helpers check clamped ranges for light
 * cells and support rule 3.
 */
package com.google.zxing.qrcode.encoder;

// Penalty rules and mask conditions used when choosing a QR code mask.
final class MaskUtil {
    // Run-length penalty over rows plus columns.
    static int applyMaskPenaltyRule1(ByteMatrix matrix) {
        return applyMaskPenaltyRule1Internal(matrix, true) + applyMaskPenaltyRule1Internal(matrix, false);
    }

    // Penalizes runs of five or more equal cells along rows or columns.
    private static int applyMaskPenaltyRule1Internal(ByteMatrix matrix, boolean horizontal) {
        // The outer loop covers rows when scanning horizontally and columns when scanning
        // vertically; the inner loop walks along each one.
        int outerLimit = horizontal ? matrix.getHeight() : matrix.getWidth();
        int innerLimit = horizontal ? matrix.getWidth() : matrix.getHeight();
        byte[][] array = matrix.getArray();
        int penalty = 0;
        for (int outer = 0; outer < outerLimit; outer++) {
            // Starting at -1 makes the first cell of each line open a new run, because cells hold
            // 0 or 1.
            byte previous = -1;
            int runLength = 0;
            for (int inner = 0; inner < innerLimit; inner++) {
                byte cell = horizontal ? array[outer][inner] : array[inner][outer];
                if (cell == previous) {
                    runLength++;
                } else {
                    if (runLength >= 5) {
                        // A run of 5 scores 3 and each extra cell adds 1, so a run of 7 scores 5.
                        penalty += (runLength - 5) + 3;
                    }
                    previous = cell;
                    runLength = 1;
                }
            }
            // Flushes a run that reaches the end of the line, which the loop never closes itself.
            if (runLength >= 5) {
                penalty += (runLength - 5) + 3;
            }
        }
        return penalty;
    }

    // Penalizes 2x2 blocks of equal cells.
    static int applyMaskPenaltyRule2(ByteMatrix matrix) {
        int next;
        byte[][] array = matrix.getArray();
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int blocks = 0;
        // Blocks may overlap: a 3x3 square of one colour holds four 2x2 blocks and scores 12.
        for (int y = 0; y < height - 1; y++) {
            byte[] row = array[y];
            for (int x = 0; x < width - 1; x = next) {
                byte cell = row[x];
                next = x + 1;
                if (cell == row[next] && cell == array[y + 1][x] && cell == array[y + 1][next]) {
                    blocks++;
                }
            }
        }
        return blocks * 3;
    }

    // Penalizes 1:1:3:1:1 finder-like patterns with a light area on one side.
    static int applyMaskPenaltyRule3(ByteMatrix matrix) {
        byte[][] array = matrix.getArray();
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int patterns = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                byte[] row = array[y];
                // Window checks are clamped by isWhiteHorizontal, so a pattern at the left edge (x = 0) always has
                // a light side and counts.
                if (x + 6 < width && row[x] == 1 && row[x + 1] == 0 && row[x + 2] == 1 && row[x + 3] == 1 && row[x + 4] == 1 && row[x + 5] == 0 && row[x + 6] == 1 && (isWhiteHorizontal(row, x - 4, x) || isWhiteHorizontal(row, x + 7, x + 11))) {
                    patterns++;
                }
                // The column check mirrors the row check, using isWhiteVertical; a spot that
                // matches in both directions counts twice.
                if (y + 6 < height && array[y][x] == 1 && array[y + 1][x] == 0 && array[y + 2][x] == 1 && array[y + 3][x] == 1 && array[y + 4][x] == 1 && array[y + 5][x] == 0 && array[y + 6][x] == 1 && (isWhiteVertical(array, x, y - 4, y) || isWhiteVertical(array, x, y + 7, y + 11))) {
                    patterns++;
                }
            }
        }
        return patterns * 40;
    }

    // Penalizes an imbalance between dark and light cells.
    static int applyMaskPenaltyRule4(ByteMatrix matrix) {
        byte[][] array = matrix.getArray();
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int darkCells = 0;
        for (int y = 0; y < height; y++) {
            byte[] row = array[y];
            for (int x = 0; x < width; x++) {
                if (row[x] == 1) {
                    darkCells++;
                }
            }
        }
        int totalCells = matrix.getHeight() * matrix.getWidth();
        // Integer division works out to 10 points for each full 5 percentage points away from half
        // dark. For example, 250 dark cells out of 441 gives |500-441|*10/441 = 1, and 1*10 = 10.
        return (Math.abs((darkCells << 1) - totalCells) * 10) / totalCells * 10;
    }

    // Whether the given mask pattern applies to the cell at (x, y).
    static boolean getDataMaskBit(int pattern, int x, int y) {
        int value;
        switch (pattern) {
            case 0:
                value = y + x;
                return (value & 1) == 0;
            case 1:
                value = y;
                return (value & 1) == 0;
            case 2:
                value = x % 3;
                return value == 0;
            case 3:
                value = (y + x) % 3;
                return value == 0;
            case 4:
                value = (y / 2) + (x / 3);
                return (value & 1) == 0;
            case 5:
                value = y * x;
                // Patterns 5 and 6 compute the same sum, but 5 needs it to be zero and 6 only
                // even. For x = 1 and y = 1 the sum is 1 + 1 = 2, so pattern 5 is false and
                // pattern 6 is true.
                value = (value & 1) + (value % 3);
                return value == 0;
            case 6:
                value = y * x;
                value = (value & 1) + (value % 3);
                return (value & 1) == 0;
            case 7:
                value = ((y * x) % 3) + ((y + x) & 1);
                return (value & 1) == 0;
            default:
                throw new IllegalArgumentException("Invalid mask pattern: ".concat(String.valueOf(pattern)));
        }
    }

    /**
     * Clamps the range to the row and treats an empty range as light. Only the value 1 counts as
     * dark.
     */
    private static boolean isWhiteHorizontal(byte[] row, int from, int to) {
        from = Math.max(from, 0);
        to = Math.min(to, row.length);
        while (from < to) {
            if (row[from] == 1) {
                return false;
            }
            from++;
        }
        return true;
    }

    /**
     * Column version of isWhiteHorizontal: rows are clamped to the matrix height, and an empty range counts as
     * light.
     */
    private static boolean isWhiteVertical(byte[][] array, int column, int from, int to) {
        from = Math.max(from, 0);
        to = Math.min(to, array.length);
        while (from < to) {
            if (array[from][column] == 1) {
                return false;
            }
            from++;
        }
        return true;
    }
}
