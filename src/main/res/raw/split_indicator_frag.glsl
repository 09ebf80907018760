// Child A is a filled disc, child B a ring, both in the daughter mode's colour.
precision mediump float;
uniform vec3 fillColor;
varying vec2 vLocal;
varying float vMarker;

void main() {
    float d = length(vLocal);
    if (d > 1.0) {
        discard;
    }
    if (vMarker > 1.5 && d < 0.65) {
        discard;
    }
    // The dark rim keeps the marker visible over cells of the same colour.
    float rim = smoothstep(0.8, 1.0, d);
    gl_FragColor = vec4(mix(fillColor, vec3(0.0), rim * 0.6), 0.85);
}
