// A disc with a darker rim; corners outside the unit circle are dropped.
precision mediump float;
varying vec2 vLocal;
varying vec4 vColor;

void main() {
    float d = length(vLocal);
    if (d > 1.0) {
        discard;
    }
    float rim = smoothstep(0.75, 1.0, d);
    gl_FragColor = vec4(vColor.rgb * (1.0 - rim * 0.4), vColor.a);
}
