/*
 * Gives the scene factory an Android context, asset and file access, JSON parsing and typeface
 * lookup. URIs pass through resolveAsset, which maps the qupai-assets scheme through the asset
 * repository, and through resolveURI, which opens assets and file URIs as streams. readObject and
 * readResource then parse those streams with the shared Jackson mapper into resources that must
 * pass validate(). Typefaces are found either by font id through the font manager or by name
 * through a map filled in the constructor, with a shared default for unknown names. getWriter
 * hands this client, and so the same mapper, to SceneWriterImpl.
 */
package com.duanqu.qupai.stage.android;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.Log;

import com.duanqu.qupai.android.graphics.TypefaceCache;
import com.duanqu.qupai.asset.AssetInfo;
import com.duanqu.qupai.asset.AssetRepository;
import com.duanqu.qupai.bean.DynamicImage;
import com.duanqu.qupai.editor.FontManager;
import com.duanqu.qupai.project.Project;
import com.duanqu.qupai.stage.SceneFactory;
import com.duanqu.qupai.stage.TypefaceConfig;
import com.duanqu.qupai.stage.resource.MVTemplate;
import com.duanqu.qupai.stage.resource.Resource;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;

import javax.inject.Inject;

public final
class SceneFactoryClientImpl implements SceneFactory.Client {

    private static final String TAG = "SceneFactory";

    private final Context  _Context;
    private final AssetRepository _Repo;
    private final ObjectMapper _Mapper;
    private final FontManager _FontManager;

    @Inject
    public SceneFactoryClientImpl(Context context, AssetRepository repo, ObjectMapper m, FontManager fm) {
        _Context = context;
        _Repo = repo;
        _FontManager = fm;
        // With no injected mapper, it builds one that skips unknown JSON properties, so configs
        // with extra fields still load, and that indents its output.
        if (null == m) {
            _Mapper = new ObjectMapper();
            _Mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            _Mapper.configure(SerializationFeature.INDENT_OUTPUT, true);
        } else {
            _Mapper = m;
        }

        // This runs after TYPEFACE_MAP's field initializer and after _Context is assigned, and
        // addTypefaceMap needs both.
        addTypefaceMap("SentyTEA", "SentyTEA-Regular", true);
    }

    /**
     * The repository is left null, so resolveAsset logs and returns null for any qupai-assets URI.
     */
    public SceneFactoryClientImpl(Context context) {
        this(context, null, null, null);
    }

    @Override
    public Context getContext() {
        return _Context;
    }

    @Override
    public String resolveAsset(String uri) {
        Uri parsed_uri = Uri.parse(uri);
        if (parsed_uri == null) {
            return null;
        }

        // Only the qupai-assets scheme is looked up; any other URI, including one with no scheme,
        // is returned unchanged.
        if (!"qupai-assets".equals(parsed_uri.getScheme())) {
            return uri; // pass through
        }

        if (_Repo == null) {
            Log.e(TAG, "cannot resolve qupai-assets: " + uri);
            return null;
        }

        AssetInfo asset = _Repo.resolveAsset(uri);

        // The repository's content URI string replaces the logical asset URI, and an unknown asset
        // yields null.
        return asset == null ? null : asset.getContentURIString();
    }

    /**
     * Returns an open stream that the caller must close. It returns null when parsing or opening
     * fails, or when the scheme is neither assets nor file; that last case is not logged.
     */
    InputStream resolveURI(String uri) {

        Uri parsed_uri = Uri.parse(uri);
        if (null == parsed_uri) {
            Log.e(TAG, "failed to parse uri: " + uri);

            return null;
        }

        String path = parsed_uri.getHost() + parsed_uri.getPath();
        Log.d(TAG, "scheme : " + parsed_uri.getScheme() + " host : " + parsed_uri.getHost() + " path : " + parsed_uri.getPath());
        InputStream istream = null;
        if ("assets".equals(parsed_uri.getScheme())) {
            try {
                istream = _Context.getAssets().open(path);
            } catch (Throwable tr) {
                Log.e(TAG, "failed to open assets: " + uri, tr);
                return null;
            }
        } else if ("file".equals(parsed_uri.getScheme())) {
            try {
                istream = new FileInputStream(path);
            } catch (Throwable tr) {
                Log.e(TAG, "failed to open assets: " + uri, tr);
                return null;
            }
        }

        return istream;
    }

    /**
     * The stream is closed in every case, success or failure, so the caller gives up ownership of
     * it. Any IOException, including malformed JSON, yields null.
     */
    private <T> T readObject(InputStream istream, Class<? extends T> klass) {
        T    item = null;

        try {
            item = _Mapper.readValue(istream, klass);
        } catch (IOException e) {
            Log.e(TAG, "failed to read stream as " + klass, e);

            return null;
        } finally {
            try {
                istream.close();
            } catch (IOException e) {}
        }

        return item;
    }

    private <T> T readObject(File file, Class<? extends T> klass) {

        try {
            return _Mapper.readValue(file, klass);
        } catch (IOException e) {
            Log.e(TAG, "failed to read " + file + " as " + klass, e);
            return null;
        }
    }

    @Override
    public String getParameter(String key, String def_val) {
        return _Repo.getParameter(key, def_val);
    }

    @Override
    public String getImage(String key, String def_val) {
        return _Repo.getImage(key, def_val);
    }

    public ObjectMapper getObjectMapper() {
        return _Mapper;
    }

    @Override
    public SceneWriterImpl getWriter(Project project, String name) {
        return new SceneWriterImpl(this, project.getProjectDir(), name);
    }

    /**
     * Combines resolveURI and the stream reader; null means the URI could not be opened or could
     * not be parsed.
     */
    public <T> T readObject(String uri, Class<? extends T> klass) {

        InputStream istream = resolveURI(uri);

        if (null == istream) {
            return null;
        }

        return readObject(istream, klass);
    }

    public  <T extends Resource> T readResource(String uri, Class<? extends T> klass) {

        if (uri == null)
            return null;

        final String file_uri;
        if (uri.endsWith("/config.json")) {
            file_uri = uri;
        } else {
            file_uri = uri + "/config.json";
        }

        T item = readObject(file_uri, klass);

        if (item != null) {
            // The config URI is stored on the resource before validate() is called.
            item.setURI(URI.create(file_uri));
        }

        // A resource that parses but fails validate() is handled the same as one that fails to
        // load.
        return (item != null && item.validate()) ? item : null;
    }

    @Override
    public
    DynamicImage readDIYAnimation(String uri) {
        return readResource(uri, DynamicImage.class);
    }

    @Override
    public
    MVTemplate    readShaderMV(String uri) {
        return readResource(uri, MVTemplate.class);
    }

    /**
     * Filled only in the constructor; its keys are the names that callers pass to
     * resolveTypeface(String).
     */
    private final HashMap<String, TypefaceConfig> TYPEFACE_MAP = new HashMap<String, TypefaceConfig>();

    private void addTypefaceMap(String key, String name, boolean fake_bold) {
        Typeface tf = TypefaceCache.load(_Context, name);

        TYPEFACE_MAP.put(key, new TypefaceConfig(tf, fake_bold));
    }

    private static final TypefaceConfig DEFAULT_TYPEFACE = new TypefaceConfig();

    /**
     * Never returns null, because unknown names, including null, get the shared default config.
     */
    TypefaceConfig resolveTypeface(String name) {
        TypefaceConfig value = TYPEFACE_MAP.get(name);

        if (null != value) {

            return value;

        } else {

            return DEFAULT_TYPEFACE;
        }
    }

    /**
     * Returns null when the font manager has no typeface for the id, so callers can fall back to a
     * name lookup; configs made here never use fake bold.
     */
    TypefaceConfig resolveTypeface(long id) {
        final Typeface typeface = _FontManager.getTypefaceByFont(id);
        if (null == typeface)
            return null;
        return new TypefaceConfig(typeface, false);
    }
}
