// Plate discs: each vertex carries its world position, its place on the unit disc (-1..1, or 0
// for a filled box) and its colour.
uniform mat4 uMVPMatrix;
attribute vec2 aPosition;
attribute vec2 aLocal;
attribute vec4 aColor;
varying vec2 vLocal;
varying vec4 vColor;

void main() {
    vLocal = aLocal;
    vColor = aColor;
    gl_Position = uMVPMatrix * vec4(aPosition, 0.0, 1.0);
}
