/*
 * Turns a Project into a Scene: a root Actor tree plus a time base for rendering. getScene sets
 * size, duration and time step. fromProject then lays the primary track's clips end to end and
 * wraps that root in turn with a color filter, DIY overlays, an MV template and a watermark, each
 * only when its bit survives the options flags masked by the project's generator mask. The Client
 * resolves and loads assets, animations, tracking geometry and picture sizes. Static helpers build
 * the skin-beautifier and Gaussian-blur shader passes.
 */
package com.duanqu.qupai.stage;

import android.content.Context;
import android.graphics.Matrix;
import android.text.TextUtils;
import android.util.Log;

import com.duanqu.qupai.asset.AssetID;
import com.duanqu.qupai.bean.DynamicImage;
import com.duanqu.qupai.bean.FrameTime;
import com.duanqu.qupai.project.Clip;
import com.duanqu.qupai.project.DIYOverlayDescriptor;
import com.duanqu.qupai.project.Project;
import com.duanqu.qupai.project.Track;
import com.duanqu.qupai.stage.resource.MVTemplate;
import com.duanqu.qupai.stage.resource.SkinBeatifier;
import com.duanqu.qupai.stage.resource.Watermark;
import com.duanqu.qupai.stage.scene.Actor;
import com.duanqu.qupai.stage.scene.ActorGroup;
import com.duanqu.qupai.stage.scene.GeometryProvider;
import com.duanqu.qupai.stage.scene.ImageView;
import com.duanqu.qupai.stage.scene.MaterialBlendMode;
import com.duanqu.qupai.stage.scene.RGBAPlanarVideo;
import com.duanqu.qupai.stage.scene.Scene;
import com.duanqu.qupai.stage.scene.ShaderLayer;
import com.duanqu.qupai.stage.scene.ShaderPass;
import com.duanqu.qupai.stage.scene.TimeRemapper;
import com.duanqu.qupai.stage.scene.VideoView;
import com.duanqu.qupai.utils.MathUtil;

import java.util.List;

public final class SceneFactory {

    private static final String TAG = "SceneFactory";

    /**
     * Output settings read by getScene and the builders. The defaults give a 480x480 rgba scene at
     * 30 fps capped at 8 seconds; frameCount 0 selects frame-rate timing, and watermarkPostion
     * 0x01 puts a watermark top right.
     */
    public static class SceneOptions {
        public double durationLimit;
        public int frameRate;
        public int frameCount;
        public int flags;
        public int width, height;
        public String pixelFormat;

        public String watermarkPath; // 水印图片路径 null表示不添加水印
        public int watermarkPostion; // 水印位置 0x02 右下  其他 右上

        public SceneOptions() {
            durationLimit = 8.;
            frameRate = 30;
            frameCount = 0;
            flags = 0;
            width = 480;
            height = 480;
            pixelFormat = "rgba";
            watermarkPath = null;
            watermarkPostion = 0x01;

        }

    }

    /**
     * Callbacks the factory uses to reach assets and platform data. A null from resolveAsset,
     * readShaderMV or readDIYAnimation makes the calling builder skip that layer.
     */
    public static interface Client {
        String resolveAsset(final AssetID asset);

        MVTemplate readShaderMV(final String uri);

        DynamicImage readDIYAnimation(final String uri);

        GeometryProvider loadTrackingGeometry(
                final DynamicImage dia,
                final DIYOverlayDescriptor item,
                final Project project,
                final int dest_w, final int dest_h);

        String getParameter(final String key, final String def);

        String getImage(final String name, final String type);

        Context getContext();

        /**
         * 获取水印图片宽高
         */
        void getPictureSize(final String path, Watermark watermark);
    }

    public static int MV_VERSION_CODE = 1;

    private final Client _Client;

    public SceneFactory(final Client client) {

        _Client = client;
    }

    public Client getClient() {

        return _Client;
    }

    /**
     * Wraps g in the project's MV template. A missing MV id, an unresolvable asset or an
     * unreadable template each return g unchanged.
     */
    private ActorGroup addMV(final ActorGroup g,
                             final Project project,
                             final SceneOptions options) {

        AssetID mv_id = project.getVideoMV();

        if (mv_id == null) return g;

        String resolved = _Client.resolveAsset(mv_id);

        if (resolved == null) return g;

        MVTemplate mv = _Client.readShaderMV(resolved);

        if (mv == null) return g;

        return new MVSceneBuilder(mv, this).wrap(g, options);
    }

    /**
     * Follows the same resolution chain as addMV but for the color effect, and tells the builder
     * to resolve private shaders before wrapping.
     */
    private ActorGroup addColorFilter(final ActorGroup g,
                                      final Project project,
                                      final SceneOptions options) {

        AssetID filter_eff = project.getColorEffect();

        if (filter_eff == null) return g;

        String resolved = _Client.resolveAsset(filter_eff);

        if (resolved == null) return g;

        MVTemplate conf = _Client.readShaderMV(resolved);

        if (conf == null) return g;

        MVSceneBuilder scene_builder = new MVSceneBuilder(conf, this);
        scene_builder.setResolvePrivateShader(true);

        return scene_builder.wrap(g, options);
    }

    /**
     * Scratch matrix reused by fromClipList and addDIYOverlay instead of allocating one per clip
     * or overlay.
     */
    private final Matrix _TempMatrix = new Matrix();

    /**
     * Places the track's clips one after another in time, each as an ImageView or VideoView sized
     * to the clip and transformed from canvas to output coordinates.
     */
    public ActorGroup fromClipList(final Project project,
                                   final Track track,
                                   final SceneOptions options) {

        final int canvas_width = project.getCanvasWidth();
        final int canvas_height = project.getCanvasHeight();

        double       start_time    = 0.;
        ActorGroup   g             = new ActorGroup();

        for(Clip clip : track.getClipIterable()) {

            Actor actor;
            if(clip.isImage()) {
                ImageView i = new ImageView();
                i.src = clip.src;
                actor = i;
            } else {
                VideoView v=new VideoView();
                v.src=clip.src;
                actor = v;
            }
            actor.setSize(clip.width, clip.height);
            actor.inPoint  = start_time;
            // A clip with no positive duration stays open to infinity and does not advance
            // start_time, so the next clip starts at the same time. Example: clips of 2000 ms and
            // 1500 ms get windows of 0–2 s and 2–3.5 s.
            if(clip.getDurationNano()>0) {
                start_time += clip.getDurationMilli() / 1000.;
                actor.outPoint = start_time;
            }else{
                actor.outPoint = Double.POSITIVE_INFINITY;
            }
            clip.getDisplayMatrix(_TempMatrix);

            // Maps canvas pixels to output pixels after the clip's display matrix: a 720x720
            // canvas rendered at 480x480 scales both axes by about 0.667.
            float scale_x = (float)options.width / (float)canvas_width;
            float scale_y = (float)options.height / (float)canvas_height;
            _TempMatrix.postScale(scale_x, scale_y);
            actor.transform = getTransform(_TempMatrix);
                // Clips with a skin beautifier are wrapped in the blur-and-blend group from wrap,
                // which copies the clip's time window.
                Actor a = clip.skinBeautifier == null ? actor : wrap(actor, clip.skinBeautifier, options);
                g.addChild(a);
        }
        g.setSize(options.width, options.height);

        return g;
    }

    /**
     * Puts root first in a new output-sized group and appends one overlay group per descriptor, in
     * list order. Overlays that fail to load or have a bad transform add nothing.
     */
    public ActorGroup addDIYOverlays(final Actor root,
                                     final Project project,
                                     final SceneOptions options) {
        ActorGroup g = new ActorGroup();
        g.setSize(options.width, options.height);
        g.addChild(root);


        List<DIYOverlayDescriptor> diy_overlay_list = project.getDIYOverlays();

        final int count = diy_overlay_list.size();

        for (int i = 0; i < count; ++i) {

            addDIYOverlay(i, g, diy_overlay_list.get(i), project, options);
        }

        return g;
    }

    private Actor layoutDIYOverlay(final String uri,
                                   final DynamicImage img,
                                   final double in_point,
                                   final double out_point,
                                   final boolean mirror,
                                   final SceneOptions options) {

        RGBAPlanarVideo view = new RGBAPlanarVideo();
        // The animation's frames are read as an RGBA planar video from content.mkv inside the
        // overlay's uri.
        view.src = uri + "/content.mkv";
        view.setSize(img.w, img.h);
        view.inPoint = in_point;
        view.outPoint = out_point;

        final List<FrameTime> group_list = img.timeArry;

        TimeRemapper clock;

        // Kernel-frame mode freezes the overlay on one frame; if ClipArtOp cannot pick that frame,
        // time 0 is used.
        if (isKernelFrameMode(options)) {

            double kernel_frame_timestamp;

            try {

                kernel_frame_timestamp = ClipArtOp.getKernelFrameTimestamp(img);

            } catch (IllegalArgumentException e) {

                kernel_frame_timestamp = 0.;
            }

            clock = createTimeRemapperFixed(in_point, out_point, kernel_frame_timestamp);

        } else {

            clock = createTimeRemapper(group_list, in_point, out_point, img.du);
        }

        view.timeRemapper = clock;

        if (mirror) {

            // Flips x about the animation's vertical centre line, so the mirrored image still
            // spans 0..w.
            Matrix m = new Matrix();
            m.setScale(-1f, 1f, img.w / 2f, 0f);
            view.transform = getTransform(m);
        }

        return view;
    }

    private TimeRemapper createTimeRemapperFixed(final double in_point,
                                                 final double out_point,
                                                 final double timestamp) {

        // One key spans the whole window, 0 to out_point - in_point, with both source ends equal
        // to timestamp, so every output time samples the same source instant.
        TimeRemapper clock = new TimeRemapper();
        clock.addKey(0., out_point - in_point, (float) timestamp, (float) timestamp, true);

        return clock;
    }

    /**
     * Splits the overlay's window among the animation's sections and maps each slice to that
     * section's source range, from beginTime to endTime.
     */
    private TimeRemapper createTimeRemapper(final List<FrameTime> group_list,
                                            final double in_point, final double out_point,
                                            final double default_dur) {

        final TimeRemapper      remapper   = new TimeRemapper();

        final double    duration   = out_point - in_point;
        final boolean   short_mode = duration < default_dur;

        // Entry meanings: 0 means the section is dropped (the array's initial value), -1 means it
        // stretches to fill the leftover time, and a positive value is a fixed length of maxTime.
        double[] duration_list = new double[group_list.size()];

        for (int i = 0, count = duration_list.length; i < count; ++i) {

            final FrameTime g = group_list.get(i);

            if(short_mode && g.minTime == 0.) {
                // 时长不足时跳过可省略的分段
            } else if (g.maxTime == 0.) {
                duration_list[i] = -1.;
            } else {
                duration_list[i] = g.maxTime;
            }
        }

        double fixed_duration = 0.;

        for (double dur : duration_list) {

            if (dur > 0.) fixed_duration += dur;
        }

        // Worked example: a 3 s window with sections whose maxTime is 0.5, 0 and 0.5 gives fixed
        // 1.0 and ext 2.0, so the slices are 0–0.5, 0.5–2.5 and 2.5–3.0.
        final double  ext_duration= duration - fixed_duration;

        // If the fixed sections already overrun the window, only the log is written. The -1
        // entries stay negative, so the final loop drops them.
        if(ext_duration < 0.) {
            Log.e(TAG, "invalid extended duration: " + ext_duration);
        } else {

            for (int i = 0, count = duration_list.length; i < count; ++i) {

                if (duration_list[i] < 0.) duration_list[i] = ext_duration;
            }
        }

        double start_time = 0.;

        for (int i = 0, count = duration_list.length; i < count; ++i) {

            double requested_duration = duration_list[i];

            if (requested_duration <= 0.)
                continue;

            FrameTime g = group_list.get(i);

            // Stretch is set only when the source range is longer than its slot and the section
            // allows shrinking.
            final boolean stretch = (g.endTime - g.beginTime) > requested_duration && g.shrink != 0;

            remapper.addKey(start_time, start_time + requested_duration, g.beginTime, g.endTime, stretch);

            start_time += requested_duration;
        }

        return remapper;
    }

    /**
     * Builds one overlay group: an optional background animation and an optional text image. Its
     * transform comes from the descriptor or, for tracked items, from a tracking-geometry shader
     * pass. The group joins g only after every check has passed.
     */
    private void addDIYOverlay(final int id,
                               final ActorGroup g,
                               final DIYOverlayDescriptor item,
                               final Project project,
                               final SceneOptions options) {

        final String uri = item.uri;

        final DynamicImage img = _Client.readDIYAnimation(uri);

        if (null == img) {

            Log.e(TAG, "requested resource not found: " + uri);
            return;
        }

        // Only animations with a frame list have a background video; text-only ones are laid out
        // in a unit box.
        final boolean has_background_video = null != img.frameArry;

        final ActorGroup    g_overlay;

        // Tracked items render their children into a layer of the animation's size and draw it
        // through the client's tracking geometry, so the group itself keeps an identity transform.
        if (item.isTrack) {

            g_overlay = new ActorGroup();

            ShaderLayer layer = g_overlay.capture((int) img.w, (int) img.h);

            ShaderPass pass = g_overlay.addPass();
            pass.geometry = _Client.loadTrackingGeometry(img, item, project, options.width, options.height);
            addVertexShader(pass, "AnimatedBlit.vsh");
            addFragmentShader(pass, "Blit.fsh");
            pass.addTexture("sTexture", g_overlay, layer);
            pass.blendMode = MaterialBlendMode.ASSOCIATED_ALPHA;

            _TempMatrix.reset();

        } else {

            g_overlay = new ActorGroup();

            // item.transform is in unit output coordinates. With a 200x100 animation and an
            // identity transform, prescaling by 1/200 and 1/100 and postscaling to a 480x480
            // output stretches the animation over the whole frame.
            _TempMatrix.set(item.transform);

            if (has_background_video)
                _TempMatrix.preScale(1f / img.w, 1f / img.h);

            _TempMatrix.postScale(options.width, options.height);
        }

        g_overlay.transform = getTransform(_TempMatrix);

        // A zero animation width or height makes the float prescale infinite, and this check drops
        // the item before anything is added.
        if (!validateTransform(g_overlay.transform)) {

            Log.e(TAG, "ignoring an item with invalid transform: " + uri);
            return;
        }

        // These are the lengths of the transformed x and y axis vectors: Matrix value order puts
        // scaleX and skewY at 0 and 3, and scaleY and skewX at 4 and 1. Rotation therefore does
        // not change them.
        final float scale_x = (float) Math.hypot(g_overlay.transform[0], g_overlay.transform[3]);
        final float scale_y = (float) Math.hypot(g_overlay.transform[4], g_overlay.transform[1]);

        // Descriptor times are in milliseconds; actor times are in seconds.
        final double in_point = item.start / 1000.;
        final double out_point = item.end / 1000.;

        if (has_background_video) {

            Actor background_video = layoutDIYOverlay(uri, img, in_point, out_point, item.mirror, options);
            g_overlay.addChild(background_video);
        }

        final String text = item.text;

        if (!TextUtils.isEmpty(text)) {

            ImageView text_image = new ImageView();

            // Outside kernel-frame mode, the text follows the animation's own text timing: a 2–5 s
            // window with tBegin 0.5, tEnd 2.5 and du 3 shows the text from 2.5 s to 4.5 s.
            if (isKernelFrameMode(options)) {

                text_image.inPoint = in_point;
                text_image.outPoint = out_point;

            } else {

                text_image.inPoint = in_point + img.tBegin;
                text_image.outPoint = out_point - (img.du - img.tEnd);
            }

            if (has_background_video) {

                text_image.setSize(img.tWidth, img.tHeight);
                getTextBoxTransform(img, item.mirror, _TempMatrix);

            } else {

                text_image.setSize(1f, 1f);
                _TempMatrix.reset();
            }

            text_image.transform = getTransform(_TempMatrix);

            final int image_w, image_h;

            // The text raster size in output pixels is the box size times the text box's own scale
            // times the group scale. Without a background video, the unit box takes the group
            // scale alone.
            if (has_background_video) {

                final float text_scale = (float) Math.hypot(text_image.transform[0],
                        text_image.transform[3]);

                image_w = Math.round(img.tWidth * text_scale * scale_x);
                image_h = Math.round(img.tHeight * text_scale * scale_y);

            } else {

                image_w = Math.round(scale_x);
                image_h = Math.round(scale_y);
            }

            // If the size rounds to zero in either axis, the text is dropped, but the background
            // video, if any, is still added.
            if (image_w == 0 || image_h == 0) {

                Log.e(TAG, "invalid text image size, text overlay ignored");

            } else {

                // The ImageView's source is the URI that SpriteUtil.encodeTextBox returns for this
                // item, font and pixel size.
                final String text_image_uri = SpriteUtil.encodeTextBox(item, img.tFont, image_w, image_h);

                text_image.src = text_image_uri;

                g_overlay.addChild(text_image);
            }
        }
        g.addChild(g_overlay);
    }

    /**
     * 添加水印
     */
    public ActorGroup addWatermark(final ActorGroup root,
                                   final Project project,
                                   final SceneOptions options) {
        String path = options.watermarkPath;
        if(path==null){
            return root;
        }

        Watermark watermark=new Watermark();
        // The client fills in the watermark's width and height from the file at path; these values
        // set both the image size and its placement.
        _Client.getPictureSize(path,watermark);

        // Keeps a 14 px margin from the right edge and from the top, or from the bottom when
        // watermarkPostion is 0x02. Example: a 100x40 watermark on a 480x480 output sits at left
        // 366, with top 14 or 426.
        int top=0;
        if (options.watermarkPostion == 0x02){
            top=options.height-watermark.getPictureHeight()-14;
        }else{
            top=14;
        }
        int left=options.width-watermark.getPictureWidth()-14;

        Matrix m = new Matrix();
        m.setTranslate(left,top);
        float[] transform = new float[9];
        m.getValues(transform);

        // The new group takes root's size and holds root, then the watermark image translated to
        // (left, top).
        ActorGroup g = new ActorGroup();
        g.width = root.width;
        g.height = root.height;
        g.addChild(root);

        ImageView image = new ImageView();
        image.src = path;
        image.width = watermark.getPictureWidth();
        image.height = watermark.getPictureHeight();
        image.transform = transform;

        g.addChild(image);
        return g;
    }

    private Actor fromProject(final Project project,
                              final SceneOptions options) {

        ActorGroup root = this.fromClipList(project, project.getPrimaryTrack(), options);

        // Only generators enabled in both the options and the project run. Each one wraps the
        // previous root, in the fixed order color filter (4), DIY overlays (1), MV (2), watermark
        // (8), so the watermark group encloses all the others.
        final int flags = options.flags & project.getGeneratorMask();

        if ((flags & 4) > 0)
            root = addColorFilter(root, project, options);

        if ((flags & 1) > 0)
            root = addDIYOverlays(root, project, options);

        if ((flags & 2) > 0)
            root = addMV(root, project, options);

        if ((flags & 8) > 0)
            root = addWatermark(root,project,options);

        return root;
    }

    public Scene getScene(final Project project,
                          final SceneOptions options) {

        Scene scene = new Scene();
        scene.width = options.width;
        scene.height = options.height;

        double duration = project.getDurationSecond();

        // With frameCount set, time is counted in milliseconds, and the step is the duration
        // divided by frameCount, rounded up. Example: a 5.5 s project under the 8 s cap gives 5500
        // ms, and 10 frames give a step of 550.
        if (options.frameCount > 0) {

            scene.duration = (long) (Math.min(options.durationLimit, duration) * 1000);
            scene.timeScale = 1000;
            scene.timeStep  = (int) ((scene.duration + options.frameCount - 1) / options.frameCount);

            // A zero-length project still gets a one-tick duration with unit scale and step.
            if(0 == scene.duration){
                scene.timeScale = 1;
                scene.timeStep = 1;
                scene.duration=1;
            }

        } else {

            // Otherwise time counts frames: 5.5 s at 30 fps gives a duration of 165 with a step of
            // 1.
            scene.duration = (long) (Math.min(options.durationLimit, duration) * options.frameRate);
            scene.timeScale=options.frameRate;
            scene.timeStep = 1;
        }
        scene.format = options.pixelFormat;
        scene.root = fromProject(project, options);

        return scene;
    }

    /**
     * Returns the matrix's nine values in Matrix.getValues order, the form that every actor
     * transform here uses.
     */
    public static float[] getTransform(final Matrix m) {

        final float[] transform = new float[9];
        m.getValues(transform);
        return transform;
    }

    /**
     * Centres the text box on the origin, rotates it by tAngle degrees and moves its centre to
     * (left, tTop). Mirroring measures left from the right edge and negates the angle, so a box at
     * tLeft 30 in a 200-wide image moves to 170.
     */
    public static void getTextBoxTransform(final DynamicImage image,
                                           final boolean mirror,
                                           final Matrix out) {

        final float left = mirror ? image.w - image.tLeft : image.tLeft;
        final float rotate = mirror ? -image.tAngle : image.tAngle;

        out.setTranslate(-image.tWidth / 2f, -image.tHeight / 2f);
        out.postRotate(rotate);
        out.postTranslate(left, image.tTop);
    }

    /**
     * Returns false if any value is NaN or infinite, so addDIYOverlay drops that item instead of
     * adding it.
     */
    private static boolean validateTransform(final float[] values) {

        for (float i : values) {

            if (Float.isInfinite(i) || Float.isNaN(i))
                return false;
        }

        return true;
    }

    /**
     * The mirrored left position, the same value getTextBoxTransform uses when mirror is set.
     */
    public static float getResovledTleft(final DynamicImage image) {

        return image.w - image.tLeft;
    }

    /**
     * The actor is captured into the output-sized capture layer, blurred along one diagonal into
     * gaussian0 and along the other into gaussian1, then blended with the original by
     * SkinBeautify. The group copies the actor's in and out points so it covers the same time.
     */
    private static Actor wrap(final Actor a,
                              final SkinBeatifier c,
                              final SceneOptions options) {

        final int capture_w = options.width;
        final int capture_h = options.height;

       final ActorGroup    g=new ActorGroup();
        g.setSize(capture_w, capture_h);
        g.inPoint=a.inPoint;
        g.outPoint=a.outPoint;
        g.addChild(a);
        ShaderLayer layer0 = g.addLayer("capture", capture_w, capture_h);
        ShaderLayer layer1 = g.addLayer("gaussian0", capture_w, capture_h);
        ShaderLayer layer2 = g.addLayer("gaussian1", capture_w, capture_h);

        addGaussianPass(g, layer1, layer0, c.sigma, c.radius, 1, 1);
        addGaussianPass(g, layer2, layer1, c.sigma, c.radius, -1, 1);
        addBlendPass(g, c, layer0, layer2);
        return g;
    }

    private static void addBlendPass(final ActorGroup g,
                                     final SkinBeatifier c,
                                     final ShaderLayer origin,
                                     final ShaderLayer gaussian1) {

        final ShaderPass pass = g.addPass();

        addVertexShader(pass, "Blit.vsh");
        addFragmentShader(pass, "SkinBeautify.fsh");

        pass.addDefinition("VERT_TRANSFORM", 1);
        pass.addDefinition("SKIN_RED", c.skinRed);
        pass.addDefinition("SKIN_BLUE", c.skinBlue);
        pass.addTexture("sTexture", g, origin);
        pass.addTexture("sGaussianTexture", g, gaussian1);
        // The palette texture is chosen by the beautifier's level, as beauty_<level>.png under the
        // SkinBeautifier assets.
        pass.addTexture("sColorPalette", "assets://Qupai/SkinBeautifier/beauty_" + c.level + ".png");
    }

    /**
     * One 1D convolution pass from layer in to layer out. Tap offsets are in pixels divided by the
     * input layer's size and multiplied by x and y, so (1, 1) samples along one diagonal and (-1,
     * 1) along the other.
     */
    public static void addGaussianPass(final ActorGroup g,
                                       final ShaderLayer out,
                                       final ShaderLayer in,
                                       final float sigma,
                                       final int radius,
                                       final int x, final int y) {

        final ShaderPass pass = g.addPass();
        pass.layer = out.name;
        pass.addTexture("sTexture", g, in);
        addVertexShader(pass, "Convolve1D.vsh");
        addVertexShader(pass, "Convolve1DMain.vsh");
        addFragmentShader(pass, "Convolve1D.fsh");
        addFragmentShader(pass, "Convolve1DMain.fsh");

        final float[] weights = getGaussian(sigma, radius);
        float[] offsets = new float[weights.length];

        // Pairs neighbouring weights into single taps placed between them; the definitions below
        // carry one coefficient and one offset per tap.
        optimizeSymmetricGaussian(weights, offsets);

        for (int i = 0; i < weights.length; ++i) {

            pass.addDefinition("CONVOLVE_1D_CO" + i, weights[i]);

            String offset = offsets[i] / in.width * x + "," + offsets[i] / in.height * y;

            pass.addDefinition("CONVOLVE_1D_OFF" + i, offset);
        }

        pass.addDefinition("CONVOLVE_1D_VARYING_COUNT", weights.length);
    }

    /**
     * Returns radius + 1 one-sided weights, normalised so the centre weight plus twice every other
     * weight sums to 1, which is the total of the full mirrored kernel.
     */
    private static float[] getGaussian(final float sigma, final int radius) {

        float[] w = new float[radius + 1];

        for (int i = 0; i < w.length; ++i)
            w[i] = (float) MathUtil.gaussian(sigma, i);

        float weight_sum = w[0];

        for (int i = 1; i < w.length; ++i)
            weight_sum += w[i] * 2f;

        for (int i = 0; i < w.length; ++i)
            w[i] /= weight_sum;

        return w;
    }

    /**
     * With an odd count, the centre tap keeps offset 0 and pairs start at index 1; with an even
     * count, the centre weight is halved and paired with index 1. Each pair becomes two taps of
     * the summed weight at offsets of plus and minus (i + right weight / sum). Example: 0.4, 0.2,
     * 0.1 become 0.4 at 0 and 0.3 at ±1.333.
     */
    private static void optimizeSymmetricGaussian(final float[] weights, final float[] offsets) {

        final int length = weights.length;

        final int base;

        if (length % 2 == 0) {

            base = 0;

            weights[0] /= 2f;

        } else {

            offsets[0] = 0.f;

            base = 1;
        }

        for (int i = base; i < weights.length; i += 2) {

            float weight_l = weights[i];
            float weight_r = weights[i + 1];

            float weight_sum = weight_l + weight_r;

            weights[i] = weight_sum;
            weights[i + 1] = weight_sum;

            offsets[i] = i + (weight_r / weight_sum);
            offsets[i + 1] = -offsets[i];
        }
    }

    private static void addFragmentShader(final ShaderPass pass, final String vs) {

            String uri = vs;

        if (vs.indexOf("://") < 0)
            uri = "assets://Qupai/GLESv2/Shader/" + vs;

        pass.addFragmentShader(uri);
    }

    /**
     * Resolves vertex shader names the same way addFragmentShader does.
     */
    private static void addVertexShader(final ShaderPass pass, final String vs) {

        String uri = vs;

        if (vs.indexOf("://") < 0)
            uri = "assets://Qupai/GLESv2/Shader/" + vs;

        pass.addVertexShader(uri);
    }

    /**
     * Bit 0x20 of the options flags selects kernel-frame mode, which freezes overlays on one frame
     * and gives text the full overlay window.
     */
    private static boolean isKernelFrameMode(final SceneOptions options) {

        return (options.flags & 0x20) > 0;
    }
}
