/*
 * Picks the source timestamp that stands for a DIY animation when it is shown as one still frame.
 * An explicit kernel frame wins. Otherwise the number of sections in timeArry decides, and any
 * count other than 1, 2 or 3 throws IllegalArgumentException, which SceneFactory turns into time
 * 0.
 */
package com.duanqu.qupai.stage;

import com.duanqu.qupai.bean.DynamicImage;
import com.duanqu.qupai.bean.Frame;
import com.duanqu.qupai.bean.FrameTime;

import java.util.List;

class ClipArtOp {

    static double getKernelFrameTimestamp(DynamicImage desc) throws IllegalArgumentException {

        // A kernel frame is matched by its pic number, not by its list position; if no frame
        // matches, the section-count rule below applies.
        if (desc.kernelFrame >= 0) {

            for (Frame frame : desc.frameArry) {

                if (frame.pic == desc.kernelFrame) {

                    return frame.time;
                }
            }
        }

        switch (desc.timeArry.size()) {
            case 1: {

                // Index rounds up past the middle: with 4 frames ix is 2, with 5 it is 3; a single
                // frame is clamped to index 0.
                final int ix = Math.min((desc.frameArry.size() + 1) / 2, desc.frameArry.size() - 1);

                return desc.frameArry.get(ix).time;
            }

            // With two or three sections, the still frame is the start of the looping section.
            case 2:
            case 3: {

                return getFirstLoopingFrameTimestamp(desc);
            }

            default:
                throw new IllegalArgumentException("invalid section count: " + desc.timeArry.size());
        }
    }

    /**
     * Requires pExtend and an extendSection index inside timeArry; either failure throws.
     */
    private static double getFirstLoopingFrameTimestamp(DynamicImage desc) throws IllegalArgumentException {

        if (!desc.pExtend)
            throw new IllegalArgumentException("no looping section");

        final int section_ix = desc.extendSection;

        List<FrameTime> section_list = desc.timeArry;

        if (section_list.size() <= section_ix)
            throw new IllegalArgumentException("invalid looping section: " + section_ix);

        final FrameTime section = section_list.get(section_ix);

        return section.beginTime;
    }
}
