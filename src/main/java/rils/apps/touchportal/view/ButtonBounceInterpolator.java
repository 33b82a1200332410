/*
 * Eases a button animation with a damped cosine that settles on 1.
 */
package rils.apps.touchportal.view;

import android.view.animation.Interpolator;

/**
 * A spring that overshoots and settles: the amplitude sets how fast the swing dies away, the
 * frequency how often it swings. Starts at 0 and ends near 1.
 */
public class ButtonBounceInterpolator implements Interpolator {
	private final double amplitude;
	private final double frequency;

	public ButtonBounceInterpolator(double amplitude, double frequency) {
		this.amplitude = amplitude;
		this.frequency = frequency;
	}

	@Override
	public float getInterpolation(float time) {
		// At time 0 this gives -1·1·cos 0 + 1 = 0; with amplitude 0.2 at time 1, e^-5 is about
		// 0.0067, so the result stays within 0.01 of 1.
		return (float) (-1 * Math.pow(Math.E, -time / amplitude) * Math.cos(frequency * time) + 1);
	}
}
