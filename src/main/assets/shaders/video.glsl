// Draws a video frame (or the fallback image) cover-fit on the screen, zoomed about the
// centre, panned across the spare width by the page offset, with its luminance scaled.
uniform shader texture;
uniform float2 imageSize;
uniform float2 resolution;
uniform float uvTransform;
uniform float offset;
uniform float lumMultiplier;

half4 main(float2 fragCoord) {
    // The part of the frame that the screen shows, in frame pixels.
    float2 visible = resolution * uvTransform;
    float2 origin = (imageSize - visible) * float2(offset, 0.5);
    float2 uv = clamp(origin + fragCoord * uvTransform, float2(0.0), imageSize);
    half4 color = texture.eval(uv);
    return half4(color.rgb * lumMultiplier, color.a);
}
