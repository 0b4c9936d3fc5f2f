// Full quad copy. VERT_TRANSFORM moves positions by uPositionTransform, TEX_TRANSFORM moves
// texture coordinates by uTexTransform.
attribute vec4 aPosition;
attribute vec4 aTexCoord0;

#ifdef VERT_TRANSFORM
uniform mat4 uPositionTransform;
#endif
#ifdef TEX_TRANSFORM
uniform mat4 uTexTransform;
#endif

varying vec2 vTexCoord0;

void main() {
#ifdef VERT_TRANSFORM
    gl_Position = uPositionTransform * aPosition;
#else
    gl_Position = aPosition;
#endif
#ifdef TEX_TRANSFORM
    vTexCoord0 = (uTexTransform * aTexCoord0).xy;
#else
    vTexCoord0 = aTexCoord0.xy;
#endif
}
