// One-dimensional convolution, fragment main: sums the weighted taps. DARKEN dims the result a
// little.
void main() {
    vec4 sum = vec4(0.0);
#if CONVOLVE_1D_VARYING_COUNT > 0
    sum += texture2D(sTexture, vTexCoord0) * float(CONVOLVE_1D_CO0);
#endif
#if CONVOLVE_1D_VARYING_COUNT > 1
    sum += texture2D(sTexture, vTexCoord1) * float(CONVOLVE_1D_CO1);
#endif
#if CONVOLVE_1D_VARYING_COUNT > 2
    sum += texture2D(sTexture, vTexCoord2) * float(CONVOLVE_1D_CO2);
#endif
#if CONVOLVE_1D_VARYING_COUNT > 3
    sum += texture2D(sTexture, vTexCoord3) * float(CONVOLVE_1D_CO3);
#endif
#if CONVOLVE_1D_VARYING_COUNT > 4
    sum += texture2D(sTexture, vTexCoord4) * float(CONVOLVE_1D_CO4);
#endif
#if CONVOLVE_1D_VARYING_COUNT > 5
    sum += texture2D(sTexture, vTexCoord5) * float(CONVOLVE_1D_CO5);
#endif
#if CONVOLVE_1D_VARYING_COUNT > 6
    sum += texture2D(sTexture, vTexCoord6) * float(CONVOLVE_1D_CO6);
#endif
#if CONVOLVE_1D_VARYING_COUNT > 7
    sum += texture2D(sTexture, vTexCoord7) * float(CONVOLVE_1D_CO7);
#endif
#ifdef DARKEN
    sum.rgb *= 0.9;
#endif
    gl_FragColor = sum;
}
