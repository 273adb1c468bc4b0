/*
 * Stand-in for com.plattysoft.leonids.modifiers.ScaleModifier (Leonids), which is not served.
 * The confetti is decoration and is not drawn.
 */
package com.plattysoft.leonids.modifiers;

public class ScaleModifier implements ParticleModifier {

    public ScaleModifier(float initialValue, float finalValue, long startMillis, long endMillis) {
    }
}
