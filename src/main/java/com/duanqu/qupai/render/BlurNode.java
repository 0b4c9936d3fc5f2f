/*
 * Blurs the texture of the first node this node relies on with a one-dimensional Gaussian whose
 * tap offsets are scaled by the constructor's x and y. realize builds one drawing pass per
 * supported radius, baking normalized weights and paired offsets into shader defines, and draw
 * picks the pass matching the current radius. The weights come from getGaussian and are then
 * merged in pairs by optimizeSymmetricGaussian before being written out.
 */
package com.duanqu.qupai.render;

import android.net.Uri;
import android.util.Log;

import com.duanqu.qupai.gl.DrawingPass;
import com.duanqu.qupai.gl.Pipeline;
import com.duanqu.qupai.gl.Program;
import com.duanqu.qupai.gl.URIProgramSource;

import java.util.Locale;

public final class BlurNode extends Node {

    private static final String TAG = "BlurNode";
    private static final float SIGMA = 2.0f;
    /**
     * Multipliers for each tap offset along the two axes; each offset is divided by 480 before
     * being multiplied.
     */
    private final int x;
    private final int y;
    public BlurNode(int x, int y){
        super(Kind.IO);
        this.x = x;
        this.y = y;
    }

    /**
     * Taps per side; values above 4 use the radius-7 pass, and the value must be at least 1 to
     * select a pass.
     */
    private int _BlurRadius = 4;

    public void setBlurRadius(int blurRadius){
        synchronized(this) {
            _BlurRadius = blurRadius;
        }
    }

    private DrawingPass[] _BlurPass;

    @Override
    public void realize() {
        super.realize();
        // Indexed 0..4 for radii 1, 2, 3, 4 and 7; a slot is null if its shader failed to build.
        _BlurPass = new DrawingPass[] {
                createDrawingPass(1),
                createDrawingPass(2),
                createDrawingPass(3),
                createDrawingPass(4),
                createDrawingPass(7)
        };
    }

    @Override
    public void refresh() {

    }

    @Override
    public void draw() {

        // Uploads the node's geometry before drawing.
        _GeometryData.commit();
        // Example: radius 2 picks index 1, radius 6 picks index 4, the radius-7 pass.
        _Impl.draw(_BlurPass[_BlurRadius > 4 ? 4 : _BlurRadius - 1]);
    }

    @Override
    public void unrealize() {

        super.unrealize();
        _BlurPass = null;
    }

    private DrawingPass createDrawingPass(int radius){
        String ver_url1 = "assets://Qupai/GLESv2/Shader/Convolve1D.vsh";
        String ver_url2 = "assets://Qupai/GLESv2/Shader/Convolve1DMain.vsh";
        String frg_url1 = "assets://Qupai/GLESv2/Shader/Convolve1D.fsh";
        String frg_url2 = "assets://Qupai/GLESv2/Shader/Convolve1DMain.fsh";

        // radius + 1 one-sided weights, merged in pairs below.
        float[] weight = getGaussian(SIGMA, radius);
        float[] offset = new float[weight.length];

        URIProgramSource.Builder builder = new URIProgramSource.Builder();

        optimizeSymmetricGaussian(weight, offset);

        // Each entry gives CONVOLVE_1D_COi, the weight, and CONVOLVE_1D_OFFi, the offset as
        // "dx,dy" scaled by x/480 and y/480.
        for(int i = 0; i < weight.length; ++i) {
            // Locale.US keeps a decimal point whatever the device locale.
            builder.define("CONVOLVE_1D_CO" + i, String.format(Locale.US, "%f", weight[i]));
            String off_var = offset[i] / 480f * x + "," + offset[i] / 480f * y;
            builder.define("CONVOLVE_1D_OFF" + i, off_var);
        }
        builder.define("CONVOLVE_1D_VARYING_COUNT", String.format("%d", weight.length));
        // Only the radius-7 pass gets DARKEN.
        if(radius > 4) {
            builder.define("DARKEN", "1");
        }
        Program.CreateInfo
                create_info = builder
                .define("VERT_TRANSFORM", "1")
                .addVertexShader(Uri.parse(ver_url1))
                .addVertexShader(Uri.parse(ver_url2))
                .addFragmentShader(Uri.parse(frg_url1))
                .addFragmentShader(Uri.parse(frg_url2))
                .get();
        final Program blur_prog;

        // On a build failure the error is logged and null is returned, leaving that radius without
        // a pass.
        try {
            blur_prog = _ShaderCache.add(create_info);
        } catch(Throwable tr) {
            Log.e(TAG, "GlProgram create failed");
            return null;
        }
        final Pipeline pipeline = new Pipeline.Builder().setProgram(blur_prog).get();

        final DrawingPass.Builder pass_builder = new DrawingPass.Builder().setPipeline(pipeline);

        final DrawingPass pass = pass_builder.get();

        final int aPosition = pass.findAttrib("aPosition");
        final int aTexCoord0 = pass.findAttrib("aTexCoord0");
        pass.vertexAccessorList[aPosition] = POSITION_ACCESSOR;
        pass.vertexAccessorList[aTexCoord0] = TEX_COORD_ACCESSOR;

        pass.vertexBufferList[aPosition] = _GeometryData.id;
        pass.vertexBufferList[aTexCoord0] = _GeometryData.id;

        final int sTexture = pass.findSampler("sTexture");
        // Samples the render target of the first relied-on node, so a dependency must exist before
        // realize.
        pass.setSamplerData(sTexture, _RelyNodes.get(0).getRenderTarget().getTexture(), TEXTURE_SAMPLER);

        pass.vertexCount = 4;
        pass.vertexOffset = 0;

        return pass;
    }

    /**
     * Returns weights for taps 0..radius scaled so the center plus twice each side tap sums to 1;
     * for sigma 2 and radius 1 the raw values 0.1995 and 0.1760 total 0.5515, giving 0.3617 and
     * 0.3192.
     */
    private static float[] getGaussian(float sigma, int radius)
    {
        float[] w = new float[radius + 1];

        for(int i = 0; i < w.length; ++i) {
            w[i] = (float)gaussian(sigma, (double)i);
        }
        float weight = w[0];
        for(int i = 1; i < w.length; ++i) {
            weight += w[i] * 2;
        }

        for(int i = 0; i < w.length; ++i) {
            w[i] /= weight;
        }

        return w;
    }

    /**
     * Replaces each pair of taps with one tap at their weighted position i + w1/w carrying their
     * summed weight, mirrored to a negative offset for the other side. With an even length the
     * center is halved and paired with tap 1; with an odd length it stays alone at offset 0.
     * Continuing radius 1: 0.1808 + 0.3192 = 0.5 at offset 0.3192/0.5 = 0.6384, so both entries
     * get weight 0.5 at offsets +0.6384 and -0.6384.
     */
    private static void optimizeSymmetricGaussian(float[] weight, float[] offset)
    {
        final int wl = weight.length;
        int offset_1st;
        if(wl % 2 == 0) { // even
            offset_1st = 0;
            weight[0] /= 2;
        }
        else {  // odd
            offset[0] = 0.0f;
            offset_1st = 1;
        }

        // Starting after the center for odd lengths leaves an even count, so i + 1 always stays in
        // range.
        for(int i = offset_1st; i < weight.length; i += 2) {
            final float w0 = weight[i    ];
            final float w1 = weight[i + 1];
            final float w = w0 + w1;
            weight[i    ] = w;
            weight[i + 1] = w;
            offset[i    ] = (i + w1 / w);
            offset[i + 1] = - offset[i];
        }
    }

    /**
     * Normal density at x for the given sigma.
     */
    private static double gaussian(double sigma, double x)
    {
        return 1.0 / (sigma * Math.sqrt(2.0 * Math.PI)) * Math.exp(-(x * x) / (2.0 * sigma * sigma) );
    }
}
