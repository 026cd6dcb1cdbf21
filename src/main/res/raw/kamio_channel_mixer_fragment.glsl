// Channel mixer: output channel i is row i of colorMatrix applied to the colour, plus colorOffset.
precision mediump float;
uniform sampler2D uTexture;
uniform mat4 colorMatrix;
uniform vec4 colorOffset;
varying vec2 vTextureCoord;

void main() {
    vec4 color = texture2D(uTexture, vTextureCoord);
    gl_FragColor = clamp(color * colorMatrix + colorOffset, 0.0, 1.0);
}
