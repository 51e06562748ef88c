package com.samsung.android.spacear.camera.util;

/**
 * Emoji code points, as "0x..." strings, grouped by Unicode block.
 */
class EmoticonList {
    private static final int[][] BLOCKS = {
            {0x1F600, 0x1F64F}, // emoticons
            {0x1F300, 0x1F5FF}, // symbols and pictographs
            {0x1F680, 0x1F6FF}, // transport and map symbols
            {0x1F900, 0x1F9FF}, // supplemental symbols and pictographs
            {0x2600, 0x26FF},   // miscellaneous symbols
            {0x2700, 0x27BF},   // dingbats
    };

    static String[][] getEmoticonList() {
        String[][] list = new String[BLOCKS.length][];
        for (int i = 0; i < BLOCKS.length; i++) {
            int first = BLOCKS[i][0];
            list[i] = new String[BLOCKS[i][1] - first + 1];
            for (int j = 0; j < list[i].length; j++) {
                list[i][j] = "0x" + Integer.toHexString(first + j).toUpperCase();
            }
        }
        return list;
    }
}
