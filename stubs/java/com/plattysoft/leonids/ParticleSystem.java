/*
 * Stand-in for com.plattysoft.leonids.ParticleSystem (Leonids), which is not served. The confetti
 * is decoration: the setters only return this, and emit draws nothing.
 */
package com.plattysoft.leonids;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.plattysoft.leonids.modifiers.ParticleModifier;

public class ParticleSystem {
    private static final String TAG = ParticleSystem.class.getSimpleName();

    public ParticleSystem(ViewGroup parentView, int maxParticles, Drawable drawable, long timeToLive) {
    }

    public ParticleSystem setSpeedModuleAndAngleRange(float speedMin, float speedMax, int minAngle,
                                                      int maxAngle) {
        return this;
    }

    public ParticleSystem setRotationSpeed(float rotationSpeed) {
        return this;
    }

    public ParticleSystem setAcceleration(float acceleration, int angle) {
        return this;
    }

    public ParticleSystem setFadeOut(long millisecondsBeforeEnd) {
        return this;
    }

    public ParticleSystem addModifier(ParticleModifier modifier) {
        return this;
    }

    /**
     * Draws nothing, unlike Leonids, which shows particles from the emitter view for emittingTime
     * milliseconds.
     */
    public void emit(View emitter, int particlesPerSecond, int emittingTime) {
    }

    public void emitWithGravity(View emitter, int gravity, int particlesPerSecond, int emittingTime) {
    }
}
