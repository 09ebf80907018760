package app.graphics;

import java.util.Random;

public final class SymmetricRandom extends Random{
    public static final SymmetricRandom instance = new SymmetricRandom();

    public final double nextSymmetricDouble() { // Returns a double in the half-open interval [-1, 1)
        // nextDouble 0.0 maps to -1; results just under 1.0 stay below 1.
        return (nextDouble() * 2) - 1;
    }
}
