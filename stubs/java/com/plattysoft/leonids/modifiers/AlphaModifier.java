/*
 * Stand-in for com.plattysoft.leonids.modifiers.AlphaModifier (Leonids), which is not served.
 * The confetti is decoration and is not drawn.
 */
package com.plattysoft.leonids.modifiers;

public class AlphaModifier implements ParticleModifier {

    public AlphaModifier(int initialValue, int finalValue, long startMillis, long endMillis) {
    }
}
