// One-dimensional convolution, declarations. Tap i samples at the texture coordinate plus
// CONVOLVE_1D_OFFi (a vec2) with weight CONVOLVE_1D_COi; CONVOLVE_1D_VARYING_COUNT taps, at most
// 8. The quad is drawn as given, in clip space.
attribute vec4 aPosition;
attribute vec4 aTexCoord0;

#if CONVOLVE_1D_VARYING_COUNT > 0
varying vec2 vTexCoord0;
#endif
#if CONVOLVE_1D_VARYING_COUNT > 1
varying vec2 vTexCoord1;
#endif
#if CONVOLVE_1D_VARYING_COUNT > 2
varying vec2 vTexCoord2;
#endif
#if CONVOLVE_1D_VARYING_COUNT > 3
varying vec2 vTexCoord3;
#endif
#if CONVOLVE_1D_VARYING_COUNT > 4
varying vec2 vTexCoord4;
#endif
#if CONVOLVE_1D_VARYING_COUNT > 5
varying vec2 vTexCoord5;
#endif
#if CONVOLVE_1D_VARYING_COUNT > 6
varying vec2 vTexCoord6;
#endif
#if CONVOLVE_1D_VARYING_COUNT > 7
varying vec2 vTexCoord7;
#endif
