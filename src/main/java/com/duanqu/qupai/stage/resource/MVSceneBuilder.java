/*
 * Turns an MV template's list of effects into a tree of scene actors wrapped around a main video
 * actor. wrap walks the effects in template order and sends each to a builder chosen by its filter
 * name, or to addVideo when it has no inputs. Each builder registers its result in texturepool
 * under the effect's eid, so later effects find their inputs by eid and every input must be built
 * before the effect that uses it. Filters and animation tracks become shader passes whose shaders
 * are resolved from filter names. Scaling, resources and private shaders all resolve against the
 * template's own size and URI.
 */
package com.duanqu.qupai.stage.resource;

import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;

import com.duanqu.qupai.project.Text;
import com.duanqu.qupai.stage.SceneFactory;
import com.duanqu.qupai.stage.SceneFactory.SceneOptions;
import com.duanqu.qupai.stage.SceneWriter;
import com.duanqu.qupai.stage.scene.Actor;
import com.duanqu.qupai.stage.scene.ActorGroup;
import com.duanqu.qupai.stage.scene.ActorTextureProvider;
import com.duanqu.qupai.stage.scene.ImageTextureProvider;
import com.duanqu.qupai.stage.scene.MaterialBlendMode;
import com.duanqu.qupai.stage.scene.ShaderLayer;
import com.duanqu.qupai.stage.scene.ShaderPass;
import com.duanqu.qupai.stage.scene.TextureProvider;
import com.duanqu.qupai.stage.scene.VideoView;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.utils.URIUtils;

public class MVSceneBuilder {

    public static final String TAG = "MVSceneBuilder";

    private final MVTemplate _Template;

    private final SceneFactory _Factory;

    private ActorGroup _MainActor;

    /**
     * Affects only filter passes built after the call, so it must be set before wrap to take
     * effect for a whole scene.
     */
    public void setResolvePrivateShader(boolean value) {
        _ResolvePrivateShader = value;
    }

    /**
     * When true, filters with no built-in fragment shader load one named after the filter from the
     * template's URI instead of the default blit shader.
     */
    private boolean _ResolvePrivateShader = false;

    public MVSceneBuilder(MVTemplate template, SceneFactory factory) {
        _Template = template;
        _Factory = factory;
    }

    /**
     * Maps a template-space width to output pixels, multiplying before dividing so integer
     * division loses less, e.g. 360 * 720 / 480 = 540.
     */
    private int getScaledWidth(int width, SceneFactory.SceneOptions options) {
        return width * options.width / _Template.width;
    }

    /**
     * Same scaling as getScaledWidth, using heights.
     */
    private int getScaledHeight(int height, SceneFactory.SceneOptions options) {
        return height * options.height / _Template.height;
    }

    /**
     * One built result: the eid of the effect that produced it and the actor later effects draw
     * from.
     */
    private static class MVTexture {

        public int eid;

        public Actor actor;

    }

    /**
     * Results of the effects built so far, in build order; cleared at the start of each wrap.
     */
    private final ArrayList<MVTexture> texturepool = new ArrayList<MVTexture>();

    /**
     * Always reports success so the builders can return its result directly.
     */
    private boolean addActor(MVEffect eff, Actor actor){
        MVTexture t = new MVTexture();
        t.eid = eff.eid;
        t.actor = actor;
        texturepool.add(t);
        return true;
    }

    /**
     * Returns the actor of the last effect built, cast to ActorGroup. If any effect fails, the
     * unchanged input actor is returned instead and the remaining effects are not built.
     */
    public ActorGroup wrap(SceneWriter writer, ActorGroup actor, SceneOptions options) {
        texturepool.clear();
        _MainActor = actor;

        for (MVEffect effect : _Template.effects) {
            if (addEffect(writer, effect, options) == false) {
                return actor;
            }
        }

        return (ActorGroup) texturepool.get(texturepool.size() - 1).actor;
    }

    /**
     * An effect with no inputs is a video source; otherwise the filter name selects a builder, and
     * any name not matched here is treated as a shader filter.
     */
    private boolean addEffect(SceneWriter writer, MVEffect effect, SceneOptions options) {
        if (effect.src.length == 0) {
            return this.addVideo(effect, options);
        }

        String filter_name = effect.filterName;

        if ("Animation".equals(filter_name)) {
            return this.addAnimation(effect, options);
        } else if ("Text".equals(filter_name)) {
            return this.addText(writer, effect, options);
        } else if ("AddColorColor".equals(filter_name)) {
            return addBlendAdd(effect, options);
        } else if ("Freeze".equals(filter_name)) {
            return addFreeze(effect, options);
        } else if ("Screen".equals(filter_name)) {
            return addScreen(effect, options);
        } else {
            return addFilter(effect, options);
        }
    }

    /**
     * Places the single input inside a full-size group whose time remapper comes from the named
     * freeze entry.
     */
    private boolean addFreeze(MVEffect effect, SceneOptions options) {

        if(effect.info == null || effect.info.freeze == null){
            Log.e(TAG, "missing freeze data: " + effect.eid);
            return false;
        }

        MVFreeze freeze = findMVFreezeByName(effect.info.freeze);

        if(freeze == null){
            Log.e(TAG, "animation not found: " + effect.info.freeze);
            return false;
        }

        Actor actor = this.findMVTextureById(effect.src[0].eid).actor;

        ActorGroup g = new ActorGroup();
        g.setSize(options.width, options.height);
        g.addChild(actor);
        g.setTimeRemmaper(freeze.getTimeRemapper());
        return addActor(effect, g);
    }


    /**
     * The name "main" reuses the actor passed to wrap. Any other name becomes a new VideoView
     * whose source is resolved against the template URI and starts at time 0.
     */
    private boolean addVideo(MVEffect effect, SceneOptions options) {

        if (effect.video == null) {
            Log.e(TAG, "MVEffect with empty src: " + effect.eid);
            return false;
        }

        if ("main".equals(effect.video)) {
            return addActor(effect, _MainActor);
        }

        VideoView video = new VideoView();

        video.src = resolve(effect.video);
        video.inPoint = 0.0;
        video.setSize(options.width, options.height);

        return addActor(effect, video);
    }

    /**
     * Animates the first input. An animation that isTrivial at the template size reuses the input
     * actor as the result with no added group.
     */
    private boolean addAnimation(MVEffect effect, SceneOptions options) {

        if(effect.info == null || effect.info.animation == null){
            Log.e(TAG, "missing animation data: " + effect.eid);
            return false;
        }

        MVAnimation animation = this.findMVAnimationByName(effect.info.animation);

        if(animation == null){
            Log.e(TAG, "animation not found: " + effect.info.animation);
            return false;
        }

        Actor actor = this.findMVTextureById(effect.src[0].eid).actor;

        if(animation.isTrivial(_Template.width, _Template.height)){
            return this.addActor(effect, actor);
        }

        // The input is captured into a layer so that each animation track can sample it as a
        // texture.
        ActorGroup src = this.capture(actor, options);
        ShaderLayer layer = src.lastLayer();

        ActorGroup g = new ActorGroup();
        g.setSize(options.width, options.height);
        g.addChild(src);

        this.addAnimation(
                animation,
                g,
                new ActorTextureProvider(src.getName(), layer.name),
                options);

        return this.addActor(effect, g);
    }

    // packed RRGGBBAA -> Android ARGB color
    private static int fromRGBA(long rgba) {
        int a = (int)(rgba >> 0) & 0xFF;
        int b = (int)(rgba >> 8) & 0xFF;
        int g = (int)(rgba >> 16) & 0xFF;
        int r = (int)(rgba >> 24) & 0xFF;

        return Color.argb(a, r, g, b);
    }

    /**
     * Renders either a picture or a line of text into an image file sized in output pixels, then
     * draws it over the first input through the named animation.
     */
    private boolean addText(SceneWriter writer, MVEffect effect, SceneOptions options) {

        if (effect.info == null) {
            return false;
        }

        String animation_name = effect.info.animation;
        MVAnimation animation = this.findMVAnimationByName(animation_name);

        if(animation == null){
            Log.e(TAG, "animation not found: " + animation_name);
            return false;
        }

        Actor actor = this.findMVTextureById(effect.src[0].eid).actor;

        String image_file;

        int w = this.getScaledWidth(effect.info.textWidth, options);
        int h = this.getScaledHeight(effect.info.textHeight, options);

        // For an image, the client looks up the picture by serverParam, with picture as the
        // fallback; the writer then scales it to w by h, rounded when round is set.
        if (effect.info.isImage()) {
            String image_id = effect.info.serverParam;
            String default_image = effect.info.picture;
            boolean round = effect.info.round;

            String src_image = _Factory.getClient().getImage(image_id, default_image);

            if (src_image != null) {
                String name = String.format("MVImage%d", effect.eid);
                image_file = writer.writeImage(src_image, name, w, h, round);
            } else {
                image_file =null;
                Log.e(TAG, "failed to resolve image: " + image_id + ", default: " + default_image);
            }

        }else{

            // For text, serverParam lets the client supply the string, with the template's text
            // used as the default.
            Text text = new Text();

            text.textColor = fromRGBA(effect.info.textColor);
            text.text = _Factory.getClient().getParameter(effect.info.serverParam, effect.info.text);
            text.textAlignment = effect.info.textAlign;

            String name = String.format("MVText%d", effect.eid);
            image_file = writer.writeTextLine(name, text, null, w, h);
        }

        if (image_file == null) {
            return false;
        }

        // The rendered image is flipped vertically and drawn with associated alpha, over the input
        // as a child of its group.
        ActorGroup src_g = this.blend(actor, options);

        this.addAnimation(
                animation,
                src_g,
                new ImageTextureProvider(image_file),
                MaterialBlendMode.ASSOCIATED_ALPHA,
                w, h,
                true);

        return this.addActor(effect, src_g);
    }

    /**
     * Index 0 is "sTexture" and index i > 0 is "inputImageTexture" + (i + 1), e.g. 1 gives
     * "inputImageTexture2".
     */
    private static String makeTextureName(int i) {
        return i == 0 ? "sTexture" : "inputImageTexture" + (i + 1);
    }

    /**
     * Binds the input textures first, then the filter's own images, whose indices continue after
     * the inputs.
     */
    private ShaderPass addShaderPass(TextureProvider[] src, MVFilter filter) {

        ShaderPass pass = new ShaderPass();

        for (int i = 0; i < src.length; i++) {
            pass.addTexture(makeTextureName(i), src[i]);
        }

        if (filter.images != null) {
            int count = filter.images.length;
            for (int i = 0; i < count; i++) {
                String image = filter.images[i];
                // An empty image is skipped but still uses its index. With one input and images
                // {"", "a.png"}, a.png binds as "inputImageTexture3" and "inputImageTexture2"
                // stays unbound.
                if (TextUtils.isEmpty(image)) {
                    Log.e(TAG, "filter src image is empty");
                } else {
                    pass.addTexture(makeTextureName(src.length + i),
                            resolve(image));
                }
            }
        }

        pass.addDefinition("VERT_TRANSFORM", 1);
        pass.addVertexShader(resolveVertexShader(filter));

        // The template URI is passed only when private shaders are enabled; a null URI makes the
        // fragment lookup fall back to Blit.fsh.
        URI content_uri = _ResolvePrivateShader ? _Template.getURI() : null;
        pass.addFragmentShader(resolveFragmentShader(content_uri, filter));

        return pass;

    }

    /**
     * Captures each input effect's actor, adds the captured group as a child of g, and returns one
     * texture provider per input, in input order.
     */
    private TextureProvider[] capture(ActorGroup g, MVEffect[] effect_list, SceneOptions options) {

        TextureProvider[] src = new TextureProvider[effect_list.length];

        for (int i = 0; i < src.length; i++) {

            MVTexture texture = this.findMVTextureById(effect_list[i].eid);

            ActorGroup src_actor = this.capture(texture.actor, options);

            ShaderLayer layer = src_actor.lastLayer();

            src[i] = new ActorTextureProvider(src_actor, layer);

            g.addChild(src_actor);
        }

        return src;
    }

    /**
     * Builds a full-size group that renders the captured inputs and then one shader pass selected
     * by the effect's filter name.
     */
    private boolean addFilter(MVEffect effect, SceneOptions options) {
        MVFilter filter = this.findMVFilterByName(effect.filterName);

        if (filter == null) {
            Log.e(TAG, "filter not found: " + effect.filterName);
            return false;
        }

        MVEffect[] src_effect_list = effect.src;

        if (src_effect_list == null || src_effect_list.length == 0) {
            Log.e(TAG, "filter effect without any input: " + effect.eid);
            return false;
        }

        ActorGroup g = new ActorGroup();
        g.setSize(options.width, options.height);

        TextureProvider[] src_list = this.capture(g, src_effect_list, options);

        ShaderPass pass = this.addShaderPass(src_list, filter);

        g.addPass(pass);

        return this.addActor(effect, g);
    }

    /**
     * Needs exactly two inputs. When the second is a VideoView, it is added with ADD blending as a
     * child of the base group, with no shader pass. Otherwise the effect goes through addFilter,
     * where "AddColorColor" maps to BlendAdd.fsh.
     */
    private boolean addBlendAdd(MVEffect effect, SceneOptions options) {
        MVEffect[] src = effect.src;

        if (src.length != 2) {
            return false;
        }

        Actor base = this.findMVTextureById(src[0].eid).actor;
        Actor add = this.findMVTextureById(src[1].eid).actor;

        // The blend mode set below changes the shared video actor itself.
        if (!(add instanceof VideoView)) {
            return this.addFilter(effect, options);
        }

        VideoView add_src = (VideoView) add;
        ActorGroup base_src = this.blend(base, options);

        add_src.blendMode = MaterialBlendMode.ADD;

        base_src.addChild(add_src);

        return this.addActor(effect, base_src);
    }

    /**
     * Built the same way as addBlendAdd, including ADD blending on a VideoView second input. Only
     * the fallback differs: addFilter maps "Screen" to BlendScreen.fsh.
     */
    private boolean addScreen(MVEffect effect, SceneOptions options) {
        MVEffect[] src = effect.src;

        if (src.length != 2) {
            return false;
        }

        Actor base = this.findMVTextureById(src[0].eid).actor;
        Actor add = this.findMVTextureById(src[1].eid).actor;

        if (!(add instanceof VideoView)) {
            return this.addFilter(effect, options);
        }

        VideoView add_src = (VideoView) add;
        ActorGroup base_src = this.blend(base, options);

        add_src.blendMode = MaterialBlendMode.ADD;

        base_src.addChild(add_src);

        return this.addActor(effect, base_src);
    }

    /**
     * Returns a group that children can be added to. The actor itself is used only when it is an
     * ActorGroup with neither a layer nor a pass; anything else is wrapped in a new full-size
     * group.
     */
    private ActorGroup blend(Actor actor, SceneFactory.SceneOptions options) {

        ActorGroup blend;

        if (actor instanceof ActorGroup
                && ((ActorGroup) actor).hasLayer() == false
                && ((ActorGroup) actor).hasPass() == false) {
            blend = (ActorGroup) actor;
        } else {
            blend = new ActorGroup();
            blend.setSize(options.width, options.height);
            blend.addChild(actor);
        }

        return blend;
    }

    /**
     * Linear search in build order; with duplicate eids the first entry wins, and an unknown eid
     * returns null.
     */
    private MVTexture findMVTextureById(int eid) {
        for (MVTexture t : texturepool) {
            if (t.eid == eid) {
                return t;
            }
        }
        return null;
    }

    /**
     * Exact, case-sensitive match on name; the first match is returned.
     */
    private MVAnimation findMVAnimationByName(String name) {
        ArrayList<MVAnimation> animations = _Template.animations;
        for(int i = 0; i < animations.size(); ++i){
            if(animations.get(i).name.equals(name)){
                return animations.get(i);
            }
        }
        return null;
    }

    /**
     * Exact, case-sensitive match on name; the first match is returned.
     */
    private MVFreeze findMVFreezeByName(String name) {

        ArrayList<MVFreeze> freeze = _Template.freeze;
        for(int i = 0; i < freeze.size(); ++i){
            if(freeze.get(i).name.equals(name)){
                return freeze.get(i);
            }
        }

        return null;
    }

    /**
     * Exact, case-sensitive match on name; the first match is returned.
     */
    private MVFilter findMVFilterByName(String name) {
        ArrayList<MVFilter> filters = _Template.filters;
        for(MVFilter filter : filters){
            if(filter.name.equals(name)){
                return filter;
            }
        }
        return null;
    }

    /**
     * A group actor is reused and captured in place; any other actor is first wrapped in a new
     * full-size group. Either way a capture at the output size is requested, and the caller reads
     * the resulting layer via lastLayer.
     */
    private ActorGroup capture(Actor actor, SceneOptions options) {

        ActorGroup src;

        if (actor instanceof ActorGroup) {
            src = (ActorGroup) actor;
        } else {
            src = new ActorGroup();
            src.setSize(options.width, options.height);
            src.addChild(actor);
        }

        src.capture(options.width, options.height);

        return src;

    }

    /**
     * Relative paths resolve against the template's URI.
     */
    private String resolve(String path) {
        return URIUtils.resolve(_Template.getURI(), path).toString();
    }

    /**
     * key: filter name
     * value: fragment shader path
     */
    private static final HashMap<String, String> FRAGMENT_SHADER_MAP = new HashMap<String, String>();

    /**
     * Group 1 is the name up to and including its last letter, so trailing digits fall outside it:
     * "Overlay12" gives "Overlay" and "A1B2" gives "A1B".
     */
    private static final Pattern FILTER_NAME_PAT;
    public static final String SHADER_BASE_URL = "assets://Qupai/GLESv2/Shader/";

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

        FILTER_NAME_PAT = Pattern.compile("([a-zA-Z0-9]*[a-zA-Z])[0-9]*");

    }

    // strips trailing digits from the filter name
    private static String getCanonicalFilterName(MVFilter eff) {

        // matches() is required before group(1) can be read.
        Matcher m = FILTER_NAME_PAT.matcher(eff.name);

        if (!m.matches()) {
            Log.e(TAG, "invalid filter name: " + eff.name);
        }

        return m.group(1);

    }

    /**
     *
     * @param eff: effect
     * @return Fragment shader URI
     */
    private static String resolveFragmentShader(URI uri, MVFilter eff) {

        // Looks up the canonical name in the built-in table and prefixes the asset base URL. With
        // no entry, it uses "<name>.fsh" resolved against the given URI, or Blit.fsh from the
        // assets when the URI is null.
        String name = getCanonicalFilterName(eff);
        String shader = FRAGMENT_SHADER_MAP.get(name);

        String shader_url = shader == null ? null : SHADER_BASE_URL + shader;

        if (shader_url == null) {
            Log.e(TAG, "fragment shader mapping not found: " + eff.name + " -> " + name);
            if (uri != null) {
                shader_url = uri.resolve(name + ".fsh").toString();
            } else {
                shader_url = SHADER_BASE_URL + "Blit.fsh";
            }
        }

        return shader_url;

    }

    private static final HashMap<String, String> VERTEX_SHADER_MAP = new HashMap<String, String>();

    static {

        VERTEX_SHADER_MAP.put("MixColorGaussianCircle", "MixColorGaussianCircle.vsh");

    }

    /**
     * Returns a bare file name with no base URL, defaulting to "Blit.vsh" for any filter not in
     * the table.
     */
    private static String resolveVertexShader(MVFilter eff) {
        String name = getCanonicalFilterName(eff);
        String shader = VERTEX_SHADER_MAP.get(name);

        if (shader == null) {
            Log.e(TAG, "vertex shader not found: " + eff.name + " -> " + name);
        }

        return shader != null ? shader : "Blit.vsh";
    }

    /**
     * Draws at full output size with no blend override and no vertical flip.
     */
    private void addAnimation(
            MVAnimation animation, ActorGroup tgt, TextureProvider provider, SceneOptions options) {
        this.addAnimation(
                animation, tgt, provider,
                null,
                options.width, options.height, false);
    }

    /**
     * Adds one child group to tgt for each track in getTrackList order.
     */
    private void addAnimation(
            MVAnimation animation, ActorGroup tgt, TextureProvider provider,
            MaterialBlendMode blend_mode,
            int w, int h, boolean vflip) {
        for(String name : animation.getTrackList()){

            MVAnimation.Track track = animation.getTrack(name);

            this.addAnimationTrack(
                    track, tgt, provider,
                    blend_mode,
                    w, h, vflip);

        }
    }

    /**
     * Each track gets its own group active from inPoint to outPoint. An optional filter pass is
     * rendered and captured first, and then an animated blit of that result is drawn with the
     * track's geometry.
     */
    private void addAnimationTrack(
            MVAnimation.Track track, ActorGroup tgt, TextureProvider provider,
            MaterialBlendMode blend_mode,
            int w, int h, boolean vflip) {

        ActorGroup track_g = new ActorGroup();
        track_g.inPoint = track.inPoint;
        track_g.outPoint = track.outPoint;
        track_g.setSize(w, h);

        // A filter named but not found is logged, and the track is drawn from the unfiltered
        // provider.
        if(track.filter != null){
            MVFilter filter = this.findMVFilterByName(track.filter);
            if(filter == null){
                Log.e(TAG, "filter not found: " + track.filter);
            }else{
                ShaderPass pass = this.addShaderPass(new TextureProvider[]{provider}, filter);
                track_g.addPass(pass);
                // Capturing after the filter pass and swapping the provider makes the blit pass
                // below sample the filtered image, not the original input.
                ShaderLayer layer = track_g.capture(w, h);
                provider = new ActorTextureProvider(track_g, layer);
            }
        }

        ShaderPass pass = track_g.addPass();

        // When no blend mode was passed in, translucent tracks default to unassociated alpha;
        // opaque tracks keep a null blend mode.
        if(track.translucent){
            pass.addDefinition("TRANSLUCENT", 1);
            if(blend_mode == null){
                blend_mode = MaterialBlendMode.UNASSOCIATED_ALPHA;
            }
        }

        pass.addVertexShader("AnimatedBlit.vsh");

        pass.addFragmentShader("Blit.fsh");

        pass.addTexture(makeTextureName(0), provider);

        // The geometry is computed in the w by h target space, flipped vertically when vflip is
        // set.
        pass.geometry = track.getGeometry(w, h, vflip);

        pass.blendMode = blend_mode;

        tgt.addChild(track_g);

    }

}
