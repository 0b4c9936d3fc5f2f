/*
 * Maps a slider progress value to a blur radius and a beauty level, in steps of 16.
 */
package com.duanqu.qupai.beautyskin;

public class BeautySkinTool {


    private static final int[] mBlurRadius2Level = new int[]{1, 1, 2, 3,3,3,4};


    public static int getBeautyRadius(int progress) {
        // E.g. 40 gives 40/16 = 2 and radius 2; from 96 up the index clamps to 6.
        progress = progress / 16;
        progress = progress > 6 ? 6 : progress;
        return mBlurRadius2Level[progress];
    }

    public static int getBeautyLevel(int progress) {
        // E.g. 40 gives level 3; from 96 up the level stays at 7.
        progress = progress / 16 + 1;
        progress = progress > 7 ? 7 : progress;
        return progress;
    }

}
