package com.duanqu.qupai.stage.android;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.duanqu.qupai.asset.AssetID;
import com.duanqu.qupai.asset.AssetInfo;
import com.duanqu.qupai.asset.AssetRepository;
import com.duanqu.qupai.asset.AssetResolver;
import com.duanqu.qupai.bean.DynamicImage;
import com.duanqu.qupai.json.JSONSupport;
import com.duanqu.qupai.project.DIYOverlayDescriptor;
import com.duanqu.qupai.project.Project;
import com.duanqu.qupai.stage.SceneFactory;
import com.duanqu.qupai.stage.TypefaceConfig;
import com.duanqu.qupai.stage.resource.MVTemplate;
import com.duanqu.qupai.stage.resource.Resource;
import com.duanqu.qupai.stage.resource.Watermark;
import com.duanqu.qupai.stage.scene.GeometryProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;

public class SceneFactoryClient extends AssetResolver implements SceneFactory.Client {

    private static final String TAG = "SceneFactory";

    public SceneFactoryClient(final Context context, final AssetRepository repo, final JSONSupport json) {
        _Context = context;
        _Repo    = repo;
        _JSON    = json;
    }

    @Override
    public Context getContext() {
        return _Context;
    }

    @Override
    public String resolveAsset(final AssetID asset_id) {
        // The repository may be null, since one subclass constructor passes none; asset IDs then
        // resolve to null.
        if(_Repo == null){
            Log.e(TAG, "cannot resolve qupai-assets: " + asset_id.getValue());

            return null;
        }

        // Yields the asset's content URI string, or null when the repository does not know the ID.
        final AssetInfo asset = _Repo.resolveAsset(asset_id);

        return asset == null ? null : asset.getContentURIString();
    }

    InputStream resolveURI(final String uri) {
        final Uri parsed_uri = Uri.parse(uri);
        if (parsed_uri == null) {
            Log.e(TAG, "failed to parse uri: " + uri);
            return null;
        }

        final String path = parsed_uri.getHost() + parsed_uri.getPath();
        Log.d(TAG, "scheme : " + parsed_uri.getScheme() + " host : " + parsed_uri.getHost() + " path : " + parsed_uri.getPath());

        InputStream istream = null;

        // Only the assets and file schemes open a stream; another scheme falls through to null, as
        // does any failure to open.
        if ("assets".equals(parsed_uri.getScheme())) {
            try {
                istream = _Context.getAssets().open(path);
            } catch (Throwable tr) {
                Log.e(TAG, "failed to open assets: " + uri, tr);

                return null;
            }
        } else if ("file".equals(parsed_uri.getScheme())){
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
     * Takes ownership of the stream: it is closed in finally whether parsing succeeds or fails,
     * and any parse error becomes null.
     */
    private <T> T readObject(final InputStream istream, Class<? extends T> klass) {
        try {
            return _JSON.readValue(istream, klass);
        } catch (Throwable e) {
            Log.e(TAG, "failed to read stream as " + klass, e);

            return null;
        } finally {
            try {
                istream.close();
            } catch (IOException e) {
            }
        }
    }

    private <T> T readObject(final File file, Class<? extends T> klass) {
        try {
            return _JSON.readValue(file, klass);
        } catch (Throwable e) {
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

    public <T> T readObject(final String uri, Class<? extends T> klass) {
        InputStream istream = resolveURI(uri);
        if (istream == null) {
            return null;
        }

        return readObject(istream, klass);
    }

    public <T extends Resource> T readResource(final String uri, Class<? extends T> klass) {
        if(uri == null) return null;

        final String file_uri;
        if(uri.endsWith("/config.json")) file_uri = uri;
        else                             file_uri = uri + "/config.json";

        final T resource = readObject(file_uri, klass);
        if(resource!=null) resource.setURI(URI.create(file_uri));
        return resource != null && resource.validate() ? resource : null;
    }

    @Override
    public DynamicImage readDIYAnimation(String uri) {
        return readResource(uri, DynamicImage.class);
    }

    @Override
    public MVTemplate readShaderMV(String uri) {
        return readResource(uri, MVTemplate.class);
    }

    /**
     * No tracking geometry at this level; a subclass supplies it.
     */
    @Override
    public GeometryProvider loadTrackingGeometry(DynamicImage img, DIYOverlayDescriptor diyOverlay, Project proj, int img_w, int img_h) {
        return null;
    }

    @Override
    public void getPictureSize(String picturePath, Watermark watermark) {
        // decode only the dimensions, not the pixels
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // BitmapFactory fills outWidth and outHeight without allocating pixels.
        opts.inJustDecodeBounds = true;

        InputStream is = null;
        if (picturePath.startsWith("file://"))
            try {
                BitmapFactory.decodeFile(picturePath.substring("file://".length()), opts);
            } catch (Exception e) {
            }
        if (picturePath.startsWith("assets://")) {
            // The prefix is stripped so the remainder is a path AssetManager can open.
            picturePath = picturePath.substring("assets://".length());
            final AssetManager manager = _Context.getAssets();
            try {
                is = manager.open(picturePath);
                BitmapFactory.decodeStream(is, null, opts);
            } catch (IOException e) {

            }
        }

        // Called even when neither prefix matched or decoding failed, with whatever size the
        // options then hold.
        watermark.setPictureSize(opts.outWidth, opts.outHeight);
    }

    /**
     * Shared fallback for names found nowhere, so resolveTypeface never returns null.
     */
    private static final TypefaceConfig DEFAULT_TYPEFACE = new TypefaceConfig();

    private final HashMap<String, TypefaceConfig> TYPEFACE_MAP = new HashMap<String, TypefaceConfig>();
    protected final void addTypeface(String name, TypefaceConfig value) {
        this.TYPEFACE_MAP.put(name, value);
    }

    @Override
    public TypefaceConfig resolveTypeface(final String name) {
        // A repository match wins over a local alias of the same name.
        if (_Repo != null) {
            TypefaceConfig value = _Repo.resolveTypeface(name);
            if (value != null) {
                return value;
            }
        }

        final TypefaceConfig value = TYPEFACE_MAP.get(name);
        if (value != null) {
            return value;
        }

        return DEFAULT_TYPEFACE;
    }

    @Override
    public Bitmap resolveBitmap(final String uri) {
        final InputStream istream = resolveURI(uri);
        if (istream==null) return null;

        // decodeStream returns null for data it cannot decode; the stream is closed either way.
        final Bitmap bitmap = BitmapFactory.decodeStream(istream);
        try {
            istream.close();
        } catch (IOException e) {
        }
        return bitmap;
    }

    protected final Context _Context;
    private final JSONSupport _JSON;
    /**
     * Null when built through the subclass constructor without a repository.
     */
    private final AssetRepository _Repo;
}
