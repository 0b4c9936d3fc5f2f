/*
 * Injectable scene factory client that registers one typeface alias at construction and computes
 * tracking geometry with FaceComposite.
 */
package com.duanqu.qupai.stage.android;

import android.content.Context;
import android.graphics.Typeface;

import com.duanqu.qupai.android.graphics.TypefaceCache;
import com.duanqu.qupai.asset.AssetRepository;
import com.duanqu.qupai.bean.DynamicImage;
import com.duanqu.qupai.face.FaceComposite;
import com.duanqu.qupai.json.JSONSupport;
import com.duanqu.qupai.project.DIYOverlayDescriptor;
import com.duanqu.qupai.project.Project;
import com.duanqu.qupai.stage.TypefaceConfig;
import com.duanqu.qupai.stage.scene.GeometryProvider;

import javax.inject.Inject;

public final class SceneFactoryClientImpl extends SceneFactoryClient {
    private static final String TAG = "SceneFactory";

    @Inject
    public SceneFactoryClientImpl(final Context       context,
                                  final AssetRepository repo,
                                  final JSONSupport   json) {
        super(context, repo, json);

        // Maps the alias SentyTEA to the SentyTEA-Regular font marked bold; the repository is
        // still consulted before this map.
        addTypefaceMap("SentyTEA", "SentyTEA-Regular", true);
    }

    /**
     * Builds without a repository, so resolveAsset returns null and typefaces come from the alias
     * map or the default.
     */
    public SceneFactoryClientImpl(final Context context, final JSONSupport  json) {
        this(context, null, json);
    }

    private void addTypefaceMap(String alias, String name, boolean bold) {
        Typeface tf = TypefaceCache.load(_Context, name);
        addTypeface(alias, new TypefaceConfig(tf, bold));
    }

    @Override
    public GeometryProvider loadTrackingGeometry(DynamicImage img, DIYOverlayDescriptor diyOverlay, Project proj, int img_w, int img_h) {
        // Passes the overlay's face id and drag transform, plus the image size, to FaceComposite.
        return new FaceComposite().GetGeometry(img,diyOverlay.faceId,diyOverlay.dragTransform,proj,img_w,img_h);
    }
}
