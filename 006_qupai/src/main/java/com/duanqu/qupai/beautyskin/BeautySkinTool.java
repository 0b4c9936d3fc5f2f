/*
 * Maps a beauty slider progress to a blur radius and a level, each stepping once per 16 units of
 * progress.
 */
package com.duanqu.qupai.beautyskin;

public class BeautySkinTool {
    private static final int[] mBlurRadius2Level = new int[]
            {
                    1,
                    1,
                    2,
                    3,
                    3,
                    3,
                    4,
            };

    public static int getBeautyRadius(int progress){
        // Valid progress is 0 to 111, in seven buckets; for example, 40/16 = 2 gives radius 2.
        return mBlurRadius2Level[progress/16];
    }

    public static int getBeautyLevel(int progress){
        return  1 + progress / 16;
    }
}
