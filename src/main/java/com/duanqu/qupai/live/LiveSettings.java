/*
 * Holds fixed lists of supported record sizes and bit rates, which init fills.
 */
package com.duanqu.qupai.live;

import com.duanqu.qupai.android.camera.Size;

import java.util.ArrayList;
import java.util.List;

/**
 * Qupai Live Settings
 */
public class LiveSettings {  //直播可支持设置

    private ArrayList<Size> mSupportedRecordList = new ArrayList<>();

    /**
     * 获取直播支持的分辨率
     * @return 支持的分辨率列表
     */
    public List<com.duanqu.qupai.android.camera.Size> getSupportedRecordSizeList(){
        return mSupportedRecordList;
    }

    private ArrayList<Integer> mSupportedBitRateList = new ArrayList<>();

    /**
     * 获取直播支持的码率
     * @return 支持的码率列表
     */
    public List<Integer> getSupportedBitRateList(){
        return mSupportedBitRateList;
    }

    /**
     * Appends two sizes and three bit rates. The lists are empty before the first call and gain
     * duplicates on each later call, and the getters return these same lists rather than copies.
     */
    public boolean init(){
        mSupportedRecordList.add(new Size(360, 640));
        mSupportedRecordList.add(new Size(720, 1280));
        mSupportedBitRateList.add(500000);
        mSupportedBitRateList.add(1000000);
        mSupportedBitRateList.add(2000000); // 最大码率
        return true;
    }
}
