/*
 * Turns an MV template's effect list into a scene graph of actor groups, shader passes and
 * animated geometry that wraps a main video actor. wrap walks the template effects in order. Each
 * builder reads its inputs from the texture pool by the eids of earlier effects and appends its
 * own result, so an effect must come after every effect it reads from. The last pooled actor is
 * the finished scene. Shader URLs come from fixed name tables under the asset base URL, with a
 * fallback to the template's own folder when private shader resolution is on.
 */
package com.duanqu.qupai.stage;

import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;

import com.duanqu.qupai.project.Text;
import com.duanqu.qupai.stage.resource.MVAnimation;
import com.duanqu.qupai.stage.resource.MVEffect;
import com.duanqu.qupai.stage.resource.MVFilter;
import com.duanqu.qupai.stage.resource.MVFrame;
import com.duanqu.qupai.stage.resource.MVFreeze;
import com.duanqu.qupai.stage.resource.MVTemplate;
import com.duanqu.qupai.stage.scene.Actor;
import com.duanqu.qupai.stage.scene.ActorGroup;
import com.duanqu.qupai.stage.scene.ActorTextureProvider;
import com.duanqu.qupai.stage.scene.AnimatedGeometryProvider;
import com.duanqu.qupai.stage.scene.ImageTextureProvider;
import com.duanqu.qupai.stage.scene.MaterialBlendMode;
import com.duanqu.qupai.stage.scene.ShaderLayer;
import com.duanqu.qupai.stage.scene.ShaderPass;
import com.duanqu.qupai.stage.scene.TextureProvider;
import com.duanqu.qupai.stage.scene.VideoView;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.utils.URIUtils;

public class MVSceneBuilder {
    public static final String TAG = "MVSceneBuilder";

    /**
     * Must be set before wrap to take effect; when true, a filter missing from the fragment table
     * loads '<name>.fsh' from the template's URI instead of the blit shader.
     */
    public void setResolvePrivateShader(boolean value) { _ResolvePrivateShader = value; }

    private boolean _ResolvePrivateShader = false;

    public MVSceneBuilder(MVTemplate template, SceneFactory factory) {
        _Template = template;
        _Factory = factory;
    }

    private final MVTemplate _Template;
    private final SceneFactory _Factory;

    /**
     * Maps a template-space width to output pixels with integer math: 100 at template width 480
     * and output width 720 gives 100*720/480 = 150. The product is taken before the division, and
     * any remainder is dropped.
     */
    private int getScaledWidth(int width, SceneFactory.SceneOptions options) {
        return width * options.width / _Template.width;
    }

    private int getScaledHeight(int height, SceneFactory.SceneOptions options) {
        return height * options.height / _Template.height;
    }

    /**
     * Pool entry that pairs an effect's eid with the actor built for it, so later effects can look
     * up their inputs.
     */
    private static class MVTexture {
        public int eid;
        public Actor actor;
    }

    /**
     * Cleared on each wrap; lookups scan in insertion order, so with duplicate eids the first
     * entry wins.
     */
    private final ArrayList<MVTexture> texturepool = new ArrayList<MVTexture>();

    private boolean addActor(MVEffect eff, Actor actor) {
        final MVTexture t = new MVTexture();
        t.eid = eff.eid;
        t.actor = actor;

        texturepool.add(t);

        return true;
    }

    /**
     * Set by wrap; an effect whose video is 'main' reuses this actor.
     */
    private ActorGroup _MainActor;

    /**
     * Stops at the first builder that returns false and hands back the input actor unchanged,
     * dropping any partial results. Otherwise it returns the actor of the last effect, cast to
     * ActorGroup.
     */
    public ActorGroup wrap(ActorGroup actor, SceneFactory.SceneOptions options) {
        texturepool.clear();

        _MainActor = actor;

        for (MVEffect effect : _Template.effects) {
            if (!addEffect(effect, options)) {
                return actor;
            }
        }
        return (ActorGroup)texturepool.get(texturepool.size() - 1).actor;
    }

    /**
     * Effects with no sources are video inputs. The rest dispatch on filterName, and a name not
     * listed here is treated as a template filter and looked up by that name.
     */
    private boolean addEffect(MVEffect effect, SceneFactory.SceneOptions options) {
        if (effect.src.length == 0) {
            return addVideo(effect, options);
        }
        final String filter_name = effect.filterName;
        if ("Animation".equals(filter_name)) {
            return addAnimation(effect, options);
        } else if ("Text".equals(filter_name)) {
            return addText(effect, options);
        } else if ("AddColorColor".equals(filter_name)) {
            return addBlendAdd(effect, options);
        } else if ("Freeze".equals(filter_name)) {
            return addFreeze(effect, options);
        } else if ("Screen".equals(filter_name)){
            return addScreen(effect, options);
        } else {
            return addFilter(effect, options);
        }
    }

    /**
     * Wraps the source actor in a full-size group whose time remapper comes from the template
     * freeze entry named in effect.info.freeze.
     */
    private boolean addFreeze(MVEffect effect, SceneFactory.SceneOptions options){
        if (effect.info == null || effect.info.freeze == null) {
            Log.e(TAG, "missing freeze data: " + effect.eid);
            return false;
        }
        MVFreeze freeze = findMVFreezeByName(effect.info.freeze);
        if(freeze == null){
            Log.e(TAG, "animation not found: " + effect.info.freeze);
            return false;
        }
        Actor actor = findMVTextureById(effect.src[0].eid).actor;

        ActorGroup g = new ActorGroup();
        g.setSize(options.width, options.height);
        g.addChild(actor);
        g.setTimeRemmaper(freeze.getTimeRemapper());

        return addActor(effect, g);
    }

    /**
     * A video that is neither null nor 'main' becomes a full-size VideoView starting at time zero,
     * with its path resolved against the template URI.
     */
    private boolean addVideo(MVEffect effect, SceneFactory.SceneOptions options) {
        if (effect.video == null) {
            Log.e(TAG, "MVEffect with empty src: " + effect.eid);
            return false;
        }

        // hard coding: the main video
        if ("main".equals(effect.video)) {
            return addActor(effect, _MainActor);
        }

        VideoView video = new VideoView();
        video.src = resolve(effect.video);

        video.inPoint = 0.;

        video.setSize(options.width, options.height);

        return addActor(effect, video);
    }

    /**
     * A non-trivial animation first renders its source into an offscreen layer. Each animation
     * track is then drawn as a child that samples that layer.
     */
    private boolean addAnimation(MVEffect effect, SceneFactory.SceneOptions options) {
        if (effect.info == null || effect.info.animation == null) {
            Log.e(TAG, "missing animation data: " + effect.eid);
            return false;
        }

        MVAnimation animation = findMVAnimationByName(effect.info.animation);
        if (animation == null) {
            Log.e(TAG, "animation not found: " + effect.info.animation);
            return false;
        }

        final Actor actor = findMVTextureById(effect.src[0].eid).actor;

        if (animation.isTrivial(_Template.width, _Template.height)) {
            // trivial animations pass the source through unchanged
            return  addActor(effect, actor);
        }

        // A source that is already an ActorGroup is captured in place rather than copied, so the
        // pooled actor itself gains the capture layer.
        ActorGroup src = capture(actor, options);
        ShaderLayer layer = src.lastLayer();

        ActorGroup g = new ActorGroup();
        g.setSize(options.width, options.height);
        g.addChild(src);

        addAnimation(animation, g, new ActorTextureProvider(src.getName(), layer.name), options);

        return addActor(effect, g);
    }

    /**
     * Unpacks a packed 0xRRGGBBAA value into Android's ARGB int: 0xFF000080 gives a = 0x80, r =
     * 0xFF, g = 0 and b = 0.
     */
    private static int fromRGBA(long rgba) {
        int a = (int)(rgba >> 0) & 0xff;
        int b = (int)(rgba >> 8) & 0xff;
        int g = (int)(rgba >> 16) & 0xff;
        int r = (int)(rgba >> 24) & 0xff;
        return Color.argb(a, r, g, b);
    }

    /**
     * Renders either a server-provided image or a line of text into an image file sized to the
     * scaled text box. That image is then drawn through every track of the named animation, on top
     * of the source.
     */
    private boolean addText(MVEffect effect, SceneFactory.SceneOptions options) {
        if (effect.info == null) {
            return false;
        }
        final String animation_name = effect.info.animation;
        MVAnimation animation = findMVAnimationByName(animation_name);
        if (animation == null) {
            Log.e(TAG, "animation not found: " + animation_name);
            return false;
        }

        Actor actor = findMVTextureById(effect.src[0].eid).actor;

        String image_file;

        // The text box is given in template pixels and scaled to output size, because getGeometry
        // divides the track's frame boxes by these same w and h.
        final int w = getScaledWidth(effect.info.textWidth, options);
        final int h = getScaledHeight(effect.info.textHeight, options);

        if (effect.info.isImage()) {
            final String image_id = effect.info.serverParam;
            final String default_image = effect.info.picture;
            final boolean round = effect.info.round;

            // getImage receives both the server id and the fallback picture; a null result aborts
            // the effect.
            String src_image = _Factory.getClient().getImage(image_id, default_image);

            if (src_image != null) {
                image_file = SpriteUtil.encodeImage(src_image, w, h, round);
            } else {
                Log.e(TAG, "failed to resolve image: " + image_id + ", default: " + default_image);
                image_file = null;
            }
        } else {
            Text text = new Text();
            text.textColor = fromRGBA(effect.info.textColor);
            // The shown text is the client parameter keyed by serverParam, with info.text passed
            // as its default.
            text.text = _Factory.getClient().getParameter(effect.info.serverParam, effect.info.text);
            text.textAlignment = effect.info.textAlign;
            image_file = SpriteUtil.encodeTextLine(text, null, w, h);
        }

        if (image_file == null) {
            return false;
        }

        // blend may return the source group itself, so the text tracks can be added straight onto
        // a pooled actor.
        ActorGroup src_g = blend(actor, options);

        // Image tracks are drawn with associated alpha whatever their translucent flag. They also
        // use vflip, so texture v grows with fy instead of being 1 - fy/h.
        addAnimation(animation, src_g, new ImageTextureProvider(image_file),
                MaterialBlendMode.ASSOCIATED_ALPHA, w, h, true);

        return addActor(effect, src_g);
    }

    /**
     * Slot 0 is 'sTexture'; any other slot i is 'inputImageTexture' plus i + 1, so 1 gives
     * inputImageTexture2 and 2 gives inputImageTexture3.
     */
    public static String makeTextureName(int i) {
        return i == 0 ? "sTexture" : "inputImageTexture" + (i + 1);
    }

    /**
     * Builds one pass that binds the captured inputs to the first slots and the filter's own
     * images to the slots after them. The shaders are picked by the canonical filter name.
     */
    private ShaderPass addShaderPass(TextureProvider[] src, MVFilter filter) {
        final ShaderPass pass = new ShaderPass();

        for (int i = 0; i < src.length; ++i) {
            pass.addTexture(makeTextureName(i), src[i]);
        }

        if (filter.images != null) {
            final int count = filter.images.length;
            for (int i = 0; i < count; ++i) {
                final String image = filter.images[i];

                if (TextUtils.isEmpty(image)) {
                    Log.e(TAG, "filter src image is empty");
                } else {
                    // The slot index also counts skipped empty images: with two inputs, images[1]
                    // lands in inputImageTexture4 even when images[0] was empty.
                    pass.addTexture(makeTextureName(src.length + i), resolve(image));
                }
            }
        }

        pass.addDefinition("VERT_TRANSFORM", 1);

        pass.addVertexShader(resolveVertexShader(filter));

        // The template URI serves as a fallback for unknown fragment shaders only when private
        // shader resolution is on.
        final URI content_uri =  _ResolvePrivateShader ? _Template.getURI() : null;

        pass.addFragmentShader(resolveFragmentShader(content_uri, filter));

        return pass;
    }

    /**
     * Captures each source effect's actor into a layer and adds it as a child of g. The providers
     * are returned in the same order as effect_list, and that order sets the texture slots.
     */
    private TextureProvider[] capture(ActorGroup g, MVEffect[] effect_list, SceneFactory.SceneOptions options) {
        final TextureProvider[] src = new TextureProvider[effect_list.length];

        for (int i = 0; i < src.length; ++i) {

            final MVTexture t = findMVTextureById(effect_list[i].eid);

            final ActorGroup src_actor = capture(t.actor, options);

            final ShaderLayer layer = src_actor.lastLayer();

            src[i] = new ActorTextureProvider(src_actor, layer);

            g.addChild(src_actor);
        }

        return src;
    }

    /**
     * Template filter path: every source becomes a captured child layer of a new full-size group,
     * and a single shader pass combines them.
     */
    private boolean addFilter(MVEffect effect, SceneFactory.SceneOptions options) {
        MVFilter filter = findMVFilterByName(effect.filterName);
        if (filter == null) {
            Log.e(TAG, "filter not found: " + effect.filterName);
            return false;
        }

        final MVEffect[] src_effect_list = effect.src;
        if (src_effect_list == null || src_effect_list.length == 0) {
            Log.e(TAG, "filter effect without any input: " + effect.eid);
            return false;
        }

        final ActorGroup g = new ActorGroup();

        g.setSize(options.width, options.height);

        final TextureProvider[] src_list = capture(g, src_effect_list, options);

        final ShaderPass pass = addShaderPass(src_list, filter);

        g.addPass(pass);

        return addActor(effect, g);
    }

    /**
     * Needs exactly two sources. A VideoView second source is drawn with additive blending as a
     * child over the base; any other kind falls back to the template filter named AddColorColor.
     */
    private boolean addBlendAdd(MVEffect effect, SceneFactory.SceneOptions options) {
        MVEffect[] src = effect.src;
        if (src.length != 2) {
            return false;
        }

        Actor base = findMVTextureById(src[0].eid).actor;
        Actor add = findMVTextureById(src[1].eid).actor;

        // degrade to a filter
        if (!(add instanceof VideoView)) {
            return addFilter(effect, options);
        }

        VideoView add_src = (VideoView)add;
        ActorGroup base_src = blend(base, options);

        // This changes the pooled VideoView itself, so any later effect that reads the same eid
        // sees the ADD blend mode.
        add_src.blendMode = MaterialBlendMode.ADD;

        base_src.addChild(add_src);

        return addActor(effect, base_src);
    }

    /**
     * Same path as addBlendAdd; here the filter fallback looks up the template filter named
     * Screen.
     */
    private boolean addScreen(MVEffect effect, SceneFactory.SceneOptions options) {
        MVEffect[] src = effect.src;
        if (src.length != 2) {
            return false;
        }

        Actor base = findMVTextureById(src[0].eid).actor;
        Actor add = findMVTextureById(src[1].eid).actor;

        // degrade to a filter
        if (!(add instanceof VideoView)) {
            return addFilter(effect, options);
        }

        VideoView add_src = (VideoView)add;
        ActorGroup base_src = blend(base, options);

        add_src.blendMode = MaterialBlendMode.ADD;

        base_src.addChild(add_src);

        return addActor(effect, base_src);
    }


    /**
     * Returns a group that children can be stacked onto. A plain ActorGroup with no layer and no
     * pass is reused as it is; any other actor is wrapped in a new full-size group.
     */
    private ActorGroup blend(Actor actor, SceneFactory.SceneOptions options) {
        final ActorGroup blend;

        if (!(actor instanceof ActorGroup) || ((ActorGroup)actor).hasLayer()
                        || ((ActorGroup)actor).hasPass()) {
            blend = new ActorGroup();
            blend.setSize(options.width, options.height);
            blend.addChild(actor);
        } else {
            blend = (ActorGroup) actor;
        }

        return blend;
    }

    /**
     * Returns null when no pooled entry has the eid, and callers dereference the result directly,
     * so sources must be built before the effects that use them.
     */
    private MVTexture findMVTextureById(int eid) {
        for (MVTexture t : texturepool) {
            if (t.eid == eid) {
                return t;
            }
        }
        return null;
    }

    private MVAnimation findMVAnimationByName(String name) {
        final ArrayList<MVAnimation> animations = _Template.animations;
        for (int i = 0; i < animations.size(); ++i) {
            if (animations.get(i).name.equals(name)) {
                return animations.get(i);
            }
        }
        return null;
    }

    private MVFreeze findMVFreezeByName(String name){
        final ArrayList<MVFreeze> freeze = _Template.freeze;
        for (int i = 0; i < freeze.size(); ++i) {
            if (freeze.get(i).name.equals(name)) {
                return freeze.get(i);
            }
        }
        return null;
    }

    private MVFilter findMVFilterByName(String name) {
        final ArrayList<MVFilter> filters = _Template.filters;
        for (MVFilter filter : filters) {
            if (filter.name.equals(name)) {
                return filter;
            }
        }
        return null;
    }

    /**
     * Reuses an ActorGroup as it is, or wraps any other actor in a full-size group, then captures
     * it at output size. Callers read the added layer back with lastLayer.
     */
    private ActorGroup capture(Actor actor, SceneFactory.SceneOptions options) {
        final ActorGroup src;
        if (actor instanceof ActorGroup) {
            src = (ActorGroup)actor;
        } else {
            src = new ActorGroup();
            src.setSize(options.width, options.height);
            src.addChild(actor);
        }
        src.capture(options.width, options.height);
        return src;
    }

    /**
     * Resolves a path given in the template against the template's URI, following standard URI
     * reference resolution.
     */
    private String resolve(String path) {
        return URIUtils.resolve(_Template.getURI(), path).toString();
    }

    /**
     * Strips trailing digits from the filter name: 'luoma3' gives 'luoma' and 'QingXin' stays as
     * it is. The captured group must end in a letter, so digits inside the name are kept.
     */
    private static String getCanonicalFilterName(MVFilter eff) {
        final Matcher m = FILTER_NAME_PAT.matcher(eff.name);
        if (!m.matches()) {
            Log.e(TAG, "invalid filter name: " + eff.name);
        }
        return m.group(1);
    }

    public static String getBlitFragmentShader() {
        return SHADER_BASE_URL + "Blit.fsh";
    }
    public static String getBlitVertexShader() {
        return SHADER_BASE_URL + "Blit.vsh";
    }

    private static final HashMap<String, String> FRAGMENT_SHADER_MAP = new HashMap<String, String>();
    static {
        FRAGMENT_SHADER_MAP.put("QingXin", "LUT3D64x64.fsh");
        FRAGMENT_SHADER_MAP.put("WenYi", "TexCoordMappedLUT1D.fsh");
        FRAGMENT_SHADER_MAP.put("MixColorAlpha", "StraightAlphaMerge.fsh");
        FRAGMENT_SHADER_MAP.put("AddColorColor", "BlendAdd.fsh");
        FRAGMENT_SHADER_MAP.put("LookColor", "LUT1D.fsh");
        FRAGMENT_SHADER_MAP.put("Overlay", "BlendOverlay.fsh");
        FRAGMENT_SHADER_MAP.put("Screen", "BlendScreen.fsh");
        FRAGMENT_SHADER_MAP.put("ColorMinusAlphaColor", "BlendMergePremultipliedAlpha.fsh");
        FRAGMENT_SHADER_MAP.put("MixColorColorAlpha", "BlendMergeStraightAlpha.fsh");
        FRAGMENT_SHADER_MAP.put("MixColorGaussianCircle", "MixColorGaussianCircle.fsh");
        FRAGMENT_SHADER_MAP.put("BlackWhite", "Grayscale.fsh");
        FRAGMENT_SHADER_MAP.put("FilterAndMask", "StepColorGray.fsh");

        FRAGMENT_SHADER_MAP.put("yizhou", "yizhou.fsh");
        FRAGMENT_SHADER_MAP.put("yuyan", "yuyan.fsh");
        FRAGMENT_SHADER_MAP.put("meili", "meili.fsh");
        FRAGMENT_SHADER_MAP.put("anni", "anni.fsh");
        FRAGMENT_SHADER_MAP.put("beidi", "beidi.fsh");
        FRAGMENT_SHADER_MAP.put("caihui", "caihui.fsh");
        FRAGMENT_SHADER_MAP.put("guangdao", "TexCoordMappedLUT1D_555.fsh");
        FRAGMENT_SHADER_MAP.put("kasa", "LUT3D64x64.fsh");
        FRAGMENT_SHADER_MAP.put("liyue", "LUT3D64x64.fsh");
        FRAGMENT_SHADER_MAP.put("luoma", "LUT3D64x64.fsh");
        FRAGMENT_SHADER_MAP.put("qiansongyi", "qiansongyi.fsh");
        FRAGMENT_SHADER_MAP.put("ruiqiu", "ruiqiu.fsh");
    }

    private static final Pattern FILTER_NAME_PAT = Pattern.compile("([a-zA-Z0-9]*[a-zA-Z])[0-9]*");

    public static final String SHADER_BASE_URL = "assets://Qupai/GLESv2/Shader/";

    public static String resolveFragmentShader(URI uri, MVFilter eff) {
        final String name = getCanonicalFilterName(eff);
        final String shader = FRAGMENT_SHADER_MAP.get(name);

        String shader_url = shader == null ? null : SHADER_BASE_URL + shader;

        if (shader_url == null) {
            Log.e(TAG, "fragment shader mapping not found: " + eff.name + " -> " + name);
            if (uri != null) {
                shader_url = uri.resolve(name + ".fsh").toString();
            } else {
                shader_url = getBlitFragmentShader();
            }
        }
        return shader_url;
    }

    private static final HashMap<String, String> VERTEX_SHADER_MAP = new HashMap<String, String>();
    static {
        VERTEX_SHADER_MAP.put("MixColorGaussianCircle", "MixColorGaussianCircle.vsh");
    }

    /**
     * Only MixColorGaussianCircle has its own vertex shader; every other filter logs an error and
     * gets Blit.vsh.
     */
    public static String resolveVertexShader(MVFilter eff) {
        final String name = getCanonicalFilterName(eff);
        final String shader = VERTEX_SHADER_MAP.get(name);

        if (shader == null) {
            Log.e(TAG, "vertex shader not found: " + eff.name + " -> " + name);
        }

        final String shader_name = shader != null ? shader : "Blit.vsh";

        return SHADER_BASE_URL + shader_name;
    }

    /**
     * Animation over a captured layer: no blend mode unless a track is translucent, geometry at
     * output size, and no vertical flip.
     */
    private void addAnimation(MVAnimation animation, ActorGroup tgt,
                                     TextureProvider provider, SceneFactory.SceneOptions options) {
        addAnimation(animation, tgt, provider, null, options.width, options.height, false);
    }

    private void addAnimation(MVAnimation animation, ActorGroup tgt,
                              TextureProvider provider, MaterialBlendMode blend_mode,
                              int w, int h, boolean vflip) {
        // Each track becomes its own child group of tgt, added in the order in which getTrackList
        // returns names.
        for (String name : animation.getTrackList()) {
            MVAnimation.Track track = animation.getTrack(name);
            addAnimationTrack(track, tgt, provider, blend_mode, w, h, vflip);
        }
    }

    /**
     * Builds one child group timed by the track's in and out points. An optional track filter is
     * applied and captured first, and that capture then replaces the provider that the animated
     * blit samples.
     */
    private void addAnimationTrack(MVAnimation.Track track, ActorGroup tgt,
                                          TextureProvider provider, MaterialBlendMode blend_mode,
                                          int w, int h, boolean vflip) {
        final ActorGroup track_g = new ActorGroup();
        track_g.inPoint = track.inPoint;
        track_g.outPoint = track.outPoint;

        track_g.setSize(w, h);

        // if distorted
        if (track.filter != null) {
            MVFilter filter = findMVFilterByName(track.filter);
            // An unknown track filter is logged and skipped; the track still draws, from the
            // unfiltered provider.
            if (filter == null) {
                Log.e(TAG, "filter not found: " + track.filter);
            } else {
                ShaderPass pass = addShaderPass(new TextureProvider[]{provider}, filter);
                track_g.addPass(pass);

                ShaderLayer layer = track_g.capture(w, h);
                provider = new ActorTextureProvider(track_g, layer);
            }
        }

        final ShaderPass pass = track_g.addPass();

        if (track.translucent) {
            pass.addDefinition("TRANSLUCENT", 1);

            // A blend mode passed by the caller wins. A translucent track fills in unassociated
            // alpha only when none was given, and an opaque track keeps whatever was passed,
            // possibly null.
            if (blend_mode == null) {
                blend_mode = MaterialBlendMode.UNASSOCIATED_ALPHA;
            }
        }

        pass.addVertexShader("AnimatedBlit.vsh");

        pass.addFragmentShader("Blit.fsh");

        pass.addTexture(makeTextureName(0), provider);

        pass.geometry = getGeometry(track, w, h, vflip);

        pass.blendMode = blend_mode;

        tgt.addChild(track_g);
    }

    /**
     * Packs one keyframe per MVFrame into four corner vertices of nine floats each, matching the 9
     * * 4 stride, plus one time value per frame.
     */
    private static AnimatedGeometryProvider getGeometry(MVAnimation.Track track,
                                                               int w, int h, boolean vflip) {
        MVFrame[] frames = track.frames;
        AnimatedGeometryProvider geom = new AnimatedGeometryProvider();

        geom.setLayout(frames.length, 4, 9 * 4);

        // Both byte arrays are filled through native-order float views, so each float is stored in
        // the platform's byte order.
        FloatBuffer time_data =
                ByteBuffer.wrap(geom.timeData).order(ByteOrder.nativeOrder()).asFloatBuffer();

        FloatBuffer array_data =
                ByteBuffer.wrap(geom.arrayData).order(ByteOrder.nativeOrder()).asFloatBuffer();

        for (MVFrame f : frames) {

            // frame index to seconds at 30 fps
            time_data.put(f.t / 30.f);

            // The texture rectangle is the frame's fx, fy, fw, fh box divided by w and h. Without
            // vflip, v is mirrored as 1 - fy/h, which swaps top and bottom.
            float tex_l = f.fx / w, tex_r = (f.fx + f.fw) / w;
            float tex_t, tex_b;

            if (vflip) {
                tex_t = (f.fy) / h;
                tex_b = (f.fy + f.fh) / h;
            } else {
                tex_t = 1.f - (f.fy) / h;
                tex_b = 1.f - (f.fy + f.fh) / h;
            }

            // Corner offsets are measured from the anchor cx, cy and multiplied by f.w and f.h.
            // For fw 100 and cx 50, left is -50*f.w and right is 50*f.w.
            float tx_l = -f.cx * f.w, tx_r = (f.fw - f.cx) * f.w;
            float ty_t = -f.cy * f.h, ty_b = (f.fh - f.cy) * f.h;

            // Scales f.a by pi/180: 90 becomes about 1.571.
            float rot = (float)((f.a / 180.f) * Math.PI);

            // An alpha of 100 maps to 1.0 and 50 maps to 0.5.
            float alpha = f.alpha / 100.f;

            // Each vertex holds f.x, f.y, corner offset x and y, rotation, a zero, texture u and
            // v, then alpha. Corners are written in the order left-top, left-bottom, right-top,
            // right-bottom.
            array_data.put(new float[] {
                f.x, f.y, tx_l, ty_t, rot, 0, tex_l, tex_t, alpha,
                f.x, f.y, tx_l, ty_b, rot, 0, tex_l, tex_b, alpha,
                f.x, f.y, tx_r, ty_t, rot, 0, tex_r, tex_t, alpha,
                f.x, f.y, tx_r, ty_b, rot, 0, tex_r, tex_b, alpha,
            });
        }

        return geom;
    }
}
