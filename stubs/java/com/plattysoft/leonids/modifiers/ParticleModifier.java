/*
 * Stand-in for com.plattysoft.leonids.modifiers.ParticleModifier (Leonids), which is not served:
 * the type ParticleSystem.addModifier takes.
 */
package com.plattysoft.leonids.modifiers;

public interface ParticleModifier {
}
