// Samples sTexture; SAMPLER selects an external OES texture (camera or video frames) instead of
// a 2D one.
#ifdef SAMPLER
#extension GL_OES_EGL_image_external : require
#endif

precision mediump float;

#ifdef SAMPLER
uniform samplerExternalOES sTexture;
#else
uniform sampler2D sTexture;
#endif

varying vec2 vTexCoord0;

void main() {
    gl_FragColor = texture2D(sTexture, vTexCoord0);
}
