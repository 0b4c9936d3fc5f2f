// Skin smoothing: each pixel moves toward its blurred value as far as its colour is near the skin
// tone (SKIN_RED, SKIN_BLUE), then is brightened through the level palette, whose x axis is the
// input channel value.
precision mediump float;

uniform sampler2D sTexture;
uniform sampler2D sGaussianTexture;
uniform sampler2D sColorPalette;

varying vec2 vTexCoord0;

void main() {
    vec4 color = texture2D(sTexture, vTexCoord0);
    vec4 blurred = texture2D(sGaussianTexture, vTexCoord0);

    float skin = clamp(1.0 - 2.0 * (abs(color.r - SKIN_RED) + abs(color.b - SKIN_BLUE)), 0.0, 1.0);
    vec3 result = mix(color.rgb, blurred.rgb, skin);

    result.r = texture2D(sColorPalette, vec2(result.r, 0.5)).r;
    result.g = texture2D(sColorPalette, vec2(result.g, 0.5)).g;
    result.b = texture2D(sColorPalette, vec2(result.b, 0.5)).b;

    gl_FragColor = vec4(result, color.a);
}
