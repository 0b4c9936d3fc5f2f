/*
 * Builds a TimeRemapper from frozen spans in a keyframe list and adds a textured blit pass to an
 * actor group. getTimeRemapper walks the frames in order, and each frame with freeze set that has
 * a successor defines a span running from its own time to just past the next frame's time, in
 * seconds at MVAnimation.FRAME_RATE.
 */
package com.duanqu.qupai.stage.resource;

import com.duanqu.qupai.stage.scene.ActorGroup;
import com.duanqu.qupai.stage.scene.MaterialBlendMode;
import com.duanqu.qupai.stage.scene.ShaderPass;
import com.duanqu.qupai.stage.scene.TextureProvider;
import com.duanqu.qupai.stage.scene.TimeRemapper;

import java.util.ArrayList;

public class MVFreeze {
    public ArrayList<MVFreezeFrame>          frames;
    public String                            name;

    public void addAnimation(ActorGroup          tgt,
                             TextureProvider     provider,
                             MaterialBlendMode   blend_mode,
                             int                 w,
                             int                 h,
                             boolean             vflip)
    {
        // Each call adds a new child group holding one pass that samples provider as sTexture.
        ActorGroup      track_g = new ActorGroup();
        ShaderPass      pass    = track_g.addPass();

        pass.addVertexShader("AnimatedBlit.vsh");
        pass.addFragmentShader("Blit.fsh");
        pass.addTexture("sTexture", provider);

        tgt.addChild(track_g);
    }

    public TimeRemapper getTimeRemapper() {
        TimeRemapper remapper = new TimeRemapper();
        for(int i = 0; i < frames.size(); ++i) {
            MVFreezeFrame f = frames.get(i);
            // The last frame cannot open a span, because it has no successor to end it.
            if(f.freeze && i < (frames.size()-1)){
                MVFreezeFrame f2 = frames.get(i+1);
                float st = f.t / MVAnimation.FRAME_RATE;
                float et = (f2.t + 1) / MVAnimation.FRAME_RATE;
                // A frozen frame at t=30 followed by t=59 gives st 1.0 and et 2.0, and st is
                // passed again as the third and fourth arguments.
                remapper.addKey(st, et, st, st, true);
            }
        }
        return remapper;
    }

}
