/*
 * Builds a one-dimensional Gaussian blur stage that samples its first dependency's texture and
 * draws it as a quad from _GeometryData. realize compiles five shader variants, for radii 1, 2, 3,
 * 4 and 7, with the tap weights and offsets baked in as preprocessor defines. draw then picks one
 * of them from the current blur radius. The x and y constructor arguments scale every offset, so
 * (1, 0) moves taps only along the width.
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
    private static final String TAG          = "BlurNode" ;
    private static final float  SIGMA        = 2.f     ;

    public BlurNode(int x, int y) {
        super(Kind.IO);
        this.x = x;
        this.y = y;
    }

    /**
     * Direction factors multiplied into each tap offset; a zero component keeps the taps from
     * moving along that axis.
     */
    private final int x,y;
    private int            _BlurRadius = 4           ;
    private DrawingPass[]  _BlurPass                 ;

    public void setBlurRadius(int blurRadius) {
        synchronized (this) {
            _BlurRadius = blurRadius;
        }
    }

    @Override
    public void realize() {
        super.realize();

        // The order matters because draw indexes this array by radius minus one for radii 1 to 4,
        // and uses the last slot, radius 7, for anything larger. A slot holds null if its program
        // could not be built.
        _BlurPass = new DrawingPass[] {
                createDrawingPass(1)
                ,createDrawingPass(2)
                ,createDrawingPass(3)
                ,createDrawingPass(4)
                ,createDrawingPass(7)
        };
    }

    @Override
    public void refresh() {
    }

    @Override
    public void draw() {
        _GeometryData.commit();

        // Example: radius 2 gives index 1, the radius-2 pass, and radius 6 gives index 4, the
        // radius-7 pass.
        _Impl.draw(
                _BlurPass[_BlurRadius > 4 ? 4 : _BlurRadius - 1 ]
        );
    }

    @Override
    public void unrealize() {
        super.unrealize();

        _BlurPass = null;
    }

    private DrawingPass createDrawingPass(int radius) {
        String ver_url1 = "assets://Qupai/GLESv2/Shader/Convolve1D.vsh";
        String ver_url2 = "assets://Qupai/GLESv2/Shader/Convolve1DMain.vsh";
        String frg_url1 = "assets://Qupai/GLESv2/Shader/Convolve1D.fsh";
        String frg_url2 = "assets://Qupai/GLESv2/Shader/Convolve1DMain.fsh";

        float g_coffs[] = getGaussian(SIGMA, radius);
        float l_coffs[] = new float[g_coffs.length];
        Program.CreateInfo info;

        URIProgramSource.Builder builder = new URIProgramSource.Builder();

        //--- optimize blur weights + compute blur offsets ---
        optimizeSymmetricGaussian(g_coffs, l_coffs);

        // After pairing, slot i holds a merged weight and l_coffs[i] holds its offset in texels.
        // Dividing by _OutWidth and _OutHeight turns that offset into a fraction of the output
        // size along the x, y direction. Locale.US keeps a decimal point in the shader source.
        for(int i = 0; i < g_coffs.length; i++){
            builder.define("CONVOLVE_1D_CO" + i, String.format(Locale.US, "%f", g_coffs[i]));
            String offset = (l_coffs[i] / _OutWidth * x) + ("," + (l_coffs[i] / _OutHeight * y));
            builder.define("CONVOLVE_1D_OFF" + i, offset);
        }

        builder.define("CONVOLVE_1D_VARYING_COUNT", String.format("%d", g_coffs.length));

        //--- link program ---
        info = builder
                .define("VERT_TRANSFORM", "1")
                .addVertexShader(Uri.parse(ver_url1))
                .addVertexShader(Uri.parse(ver_url2))
                .addFragmentShader(Uri.parse(frg_url1))
                .addFragmentShader(Uri.parse(frg_url2))
                .get();

        Program program;

        try {
            // If this fails, the method returns null and this radius gets no pass.
            program = _ShaderCache.add(info);
        } catch (Throwable x) {
            Log.e(TAG, "GlProgram create failed");
            return null;
        }

        Pipeline pipeline = new Pipeline.Builder()
                .setProgram(program)
                .get();
        DrawingPass pass = new DrawingPass.Builder()
                .setPipeline(pipeline)
                .get();

        final int aPosition = pass.findAttrib("aPosition");
        final int aTexCoord0 = pass.findAttrib("aTexCoord0");

        pass.vertexAccessorList[aPosition] = POSITION_ACCESSOR;
        pass.vertexAccessorList[aTexCoord0] = TEX_COORD_ACCESSOR;

        pass.vertexBufferList[aPosition] = _GeometryData.id;
        pass.vertexBufferList[aTexCoord0] = _GeometryData.id;

        int sTexture = pass.findSampler("sTexture");
        pass.setSamplerData(sTexture
                , _RelyNodes.get(0).getRenderTarget().getTexture()
                , TEXTURE_SAMPLER);

        pass.vertexCount = 4;
        pass.vertexOffset = 0;

        return pass;
    }

    /**
     * Returns radius + 1 one-sided weights, center first, normalized so that the center plus twice
     * each side weight sums to 1. Example for sigma 2 and radius 1: the raw weights are 0.1995 and
     * 0.1760, their sum is 0.1995 + 2 × 0.1760 = 0.5515, and the result is 0.3617 and 0.3192.
     */
    private static float[] getGaussian(float sigma, int radius) {
        float[] w = new float[radius + 1];
        for (int i = 0; i < w.length; ++i) {
            w[i] = (float) gaussian(sigma, i);
        }

        float weight_sum = w[0];
        for (int i = 1; i < w.length; ++i) {
            weight_sum += w[i] * 2f;
        }
        for (int i = 0; i < w.length; ++i) {
            w[i] /= weight_sum;
        }
        return w;
    }

    /**
     * Merges neighbouring taps in place, pair by pair. Each pair gets the pair's summed weight and
     * an offset at its weighted position between the two texels, and the next slot holds that
     * offset mirrored to the negative side. With an even count, the center is halved and paired
     * with tap 1; with an odd count, it keeps offset 0. Example for radius 1: 0.3617 / 2 + 0.3192
     * = 0.5 at ±0.638, and the two taps total 1.
     */
    private static void optimizeSymmetricGaussian(float[] weights, float[] offsets) {

        //--- center pixel ---
        int length = weights.length;
        int start;
        if (length % 2 == 0) {
            weights[0] /= 2f;
            start = 0;
        } else {
            offsets[0] = 0.0f;
            start = 1;
        }

        for (int i = start; i < weights.length; i += 2) {
            float weight_l  = weights[i];
            float weight_r  = weights[i + 1];

            float weight_sum = weight_l + weight_r;
            weights[i] = weight_sum;
            weights[i + 1] = weight_sum;

            offsets[i] = i + weight_r / weight_sum;
            offsets[i + 1] = -offsets[i];
        }
    }

    /**
     * Normal density at x for mean 0 and standard deviation sigma; only the ratios matter, since
     * getGaussian renormalizes.
     */
    private static double gaussian(double sigma, double x) {
        return 1d / (sigma * Math.sqrt(2d * Math.PI)) *
                Math.exp(-(x * x) / (2d * sigma * sigma));
    }
}
