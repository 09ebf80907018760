// Split indicator sprite: a unit quad (-1..1) scaled by the radius and moved to the centre.
// vCenter is set as a constant attribute: x, y, radius and the marker (1 = child A, 2 = child B).
uniform mat4 uMVPMatrix;
attribute vec2 vPosition;
attribute vec4 vCenter;
varying vec2 vLocal;
varying float vMarker;

void main() {
    vLocal = vPosition;
    vMarker = vCenter.w;
    gl_Position = uMVPMatrix * vec4(vCenter.xy + vPosition * vCenter.z, 0.0, 1.0);
}
