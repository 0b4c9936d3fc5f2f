// One-dimensional convolution, vertex main: places the taps.
void main() {
    gl_Position = aPosition;
#if CONVOLVE_1D_VARYING_COUNT > 0
    vTexCoord0 = aTexCoord0.xy + vec2(CONVOLVE_1D_OFF0);
#endif
#if CONVOLVE_1D_VARYING_COUNT > 1
    vTexCoord1 = aTexCoord0.xy + vec2(CONVOLVE_1D_OFF1);
#endif
#if CONVOLVE_1D_VARYING_COUNT > 2
    vTexCoord2 = aTexCoord0.xy + vec2(CONVOLVE_1D_OFF2);
#endif
#if CONVOLVE_1D_VARYING_COUNT > 3
    vTexCoord3 = aTexCoord0.xy + vec2(CONVOLVE_1D_OFF3);
#endif
#if CONVOLVE_1D_VARYING_COUNT > 4
    vTexCoord4 = aTexCoord0.xy + vec2(CONVOLVE_1D_OFF4);
#endif
#if CONVOLVE_1D_VARYING_COUNT > 5
    vTexCoord5 = aTexCoord0.xy + vec2(CONVOLVE_1D_OFF5);
#endif
#if CONVOLVE_1D_VARYING_COUNT > 6
    vTexCoord6 = aTexCoord0.xy + vec2(CONVOLVE_1D_OFF6);
#endif
#if CONVOLVE_1D_VARYING_COUNT > 7
    vTexCoord7 = aTexCoord0.xy + vec2(CONVOLVE_1D_OFF7);
#endif
}
