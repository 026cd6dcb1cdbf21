// Base program of the renderer, linked once the surface exists.
attribute vec4 aPosition;

void main() {
    gl_Position = aPosition;
}
