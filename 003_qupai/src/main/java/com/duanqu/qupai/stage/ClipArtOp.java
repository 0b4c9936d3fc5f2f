/*
 * Finds the timestamp of a clip-art animation's key frame from its frame and section lists.
 * getKernelFrameTimestamp tries an explicit key frame first, then chooses by section count, and
 * hands two or three sections to getFirstLoopingFrameTimestamp. Both methods throw
 * IllegalArgumentException when the data does not fit these rules.
 */
package com.duanqu.qupai.stage;

import com.duanqu.qupai.bean.DynamicImage;
import com.duanqu.qupai.bean.Frame;
import com.duanqu.qupai.bean.FrameTime;

import java.util.List;

class ClipArtOp {
    /**
     * 获取主帧时间戳
     */
    static float getKernelFrameTimestamp(DynamicImage desc)
            throws IllegalArgumentException {

        // A negative kernelFrame means none is set; if no frame's pic matches it, control falls
        // through to the section rules below.
        if (desc.kernelFrame >= 0) {
            for (Frame fx : desc.frameArry) {
                if (fx.pic == desc.kernelFrame) {
                    return fx.time;
                }
            }
        }

        switch (desc.timeArry.size()) {
            case 1:
                // Picks the frame just past the middle: with 4 frames ix is 2, with 5 frames ix is
                // 3. A single frame gives ix 0. An empty frame list makes get() throw.
                int ix = Math.min((desc.frameArry.size() + 1) / 2, desc.frameArry.size() - 1);
                return desc.frameArry.get(ix).time;
            case 2:
            case 3:
                return getFirstLoopingFrameTimestamp(desc);
            default:
                throw new IllegalArgumentException("invalid section count: " + desc.timeArry.size());
        }
    }

    private static float getFirstLoopingFrameTimestamp(DynamicImage desc)
            throws IllegalArgumentException {

        if (!desc.pExtend) {
            throw new IllegalArgumentException("no looping section");
        }

        int section_ix = desc.extendSection;

        List<FrameTime> section_list = desc.timeArry;

        // The looping section's begin time is used, so extendSection must index into timeArry:
        // extendSection 2 with only two sections is rejected here.
        if (section_list.size() <= section_ix) {
            throw new IllegalArgumentException("invalid looping section: " + section_ix);
        }

        FrameTime section = section_list.get(section_ix);

        return section.beginTime;
    }
}
