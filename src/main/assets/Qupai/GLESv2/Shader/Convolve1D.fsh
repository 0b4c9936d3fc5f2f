// One-dimensional convolution, declarations; see Convolve1D.vsh.
precision mediump float;

uniform sampler2D sTexture;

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
