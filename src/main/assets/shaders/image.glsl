// Draws the front image cover-fit on the screen, zoomed by scale about the visible centre,
// panned across the spare width by the page offset, with its luminance scaled.
uniform shader texture;
uniform float2 imageSize;
uniform float2 imageScreenSizeHalf;
uniform float2 imageScreenSizeOffset;
uniform float uvTransform;
uniform float scale;
uniform float pageOffset;
uniform float lumMultiplier;

half4 main(float2 fragCoord) {
    // imageScreenSizeOffset is the screen size less the image size, in image pixels (<= 0).
    float2 centre = imageScreenSizeHalf - imageScreenSizeOffset * float2(pageOffset, 0.5);
    float2 uv = centre + (fragCoord * uvTransform - imageScreenSizeHalf) / scale;
    half4 color = texture.eval(clamp(uv, float2(0.0), imageSize));
    return half4(color.rgb * lumMultiplier, color.a);
}
