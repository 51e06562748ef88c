package com.zentetra.vig.research.doodle.textengine;

import javax.vecmath.Vector3f;

/**
 * A ray from an origin along a direction. The vectors are stored as passed and changed in place.
 */
public class Ray {
	public Vector3f origin;
	public Vector3f direction;

	public Ray(Vector3f origin, Vector3f direction) {
		this.origin = origin;
		this.direction = direction;
	}
}
