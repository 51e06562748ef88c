package com.zentetra.vig.research.doodle.textengine;

import android.opengl.Matrix;
import android.util.Pair;

import javax.vecmath.Vector2f;
import javax.vecmath.Vector3f;

public class LineUtils {
	private LineUtils() {
		throw new IllegalStateException("Utility class");
	}
	// Convert the screen point to world point and then return the ray from the camera
	public static Ray screenPointToRay(Vector2f screenPos, Vector2f screenSize, float[] vpMatrix) {
		//Flip the y since screen cordinate start from top, windows from bottom
		screenPos.y = screenSize.y - screenPos.y;
		// Normalize coordinates between -1 and 1
		float nx = (2.0f * screenPos.x) / screenSize.x - 1.0f;
		// This maps to [-1, 1]. On width 1080, x 540 becomes 0.
		float ny = (2.0f * screenPos.y) / screenSize.y - 1.0f;

		// Calculate the near and far points in clip space
		float[] nearPointNdc = {nx, ny, -1.0f, 1.0f};
		// In OpenGL NDC, z -1 is the near plane and +1 the far plane.
		float[] farPointNdc = {nx, ny, 1.0f, 1.0f};

		// Transform the near and far points to world space
		float[] nearPointWorld = new float[4];
		float[] farPointWorld = new float[4];

		float[] invertedMatrix = new float[16];
		Matrix.setIdentityM(invertedMatrix, 0);
		Matrix.invertM(invertedMatrix, 0, vpMatrix, 0);

		// Points are unprojected with the inverse of projection times view.
		Matrix.multiplyMV(nearPointWorld, 0, invertedMatrix, 0, nearPointNdc, 0);
		Matrix.multiplyMV(farPointWorld, 0, invertedMatrix, 0, farPointNdc, 0);

		// Convert the points from homogeneous coordinates by dividing by w
		Vector3f nearPoint = new Vector3f(
				nearPointWorld[0] / nearPointWorld[3],
				nearPointWorld[1] / nearPointWorld[3],
				nearPointWorld[2] / nearPointWorld[3]);

		Vector3f farPoint = new Vector3f(
				farPointWorld[0] / farPointWorld[3],
				farPointWorld[1] / farPointWorld[3],
				farPointWorld[2] / farPointWorld[3]);

		// Calculate the direction vector of the ray
		Vector3f direction = new Vector3f(farPoint);
		direction.sub(nearPoint);
		direction.normalize();

		return new Ray(nearPoint, direction);
	}

	public static Ray projectRay(Vector2f touchPoint, float canvasWidth,
										 float canvasHeight, float[] projectionMatrix, float [] viewMatrix){
		float[] vpMatrix = new float[16];
		// Projection times view applies the view transform first.
		Matrix.multiplyMM(vpMatrix, 0, projectionMatrix, 0, viewMatrix, 0);
		return LineUtils.screenPointToRay (touchPoint, new Vector2f(canvasWidth, canvasHeight), vpMatrix);
	}

	public static Pair<Vector3f, Vector3f> GetWorldCoordsOnPlaneAtDistance(Vector2f screenCoords,
																		   float uiWidth,
																		   float uiHeight,
																		   float projectionMatrix[],
																		   float viewMatrix[],
																		   float distanceFromCamera){
		// The ray is at the screen point
		Ray pointRay = projectRay(screenCoords, uiWidth, uiHeight, projectionMatrix, viewMatrix );
		// The normal is wrt center UI point
		Ray normalRay = projectRay(new Vector2f(uiWidth/2.0f, uiHeight/2.0f), uiWidth, uiHeight, projectionMatrix, viewMatrix );
		// Move along the center ray by the given distance to get a point on the plane
		Vector3f offset = new Vector3f(normalRay.direction);
		offset.scale(distanceFromCamera);
		normalRay.origin.add(offset);
		normalRay.direction.negate();
		//Get the intersection of this plane and point ray
		return new Pair<Vector3f, Vector3f>(LineUtils.intersectPoint(pointRay, normalRay.direction, normalRay.origin),
				normalRay.direction);
	}

	/**
	 * With t = ((origin - planePoint) · n) / (dir · n), the result is origin - t·dir. This scales
	 * ray.direction in place, and a ray parallel to the plane divides by zero.
	 */
	private static Vector3f intersectPoint(Ray ray, Vector3f planeNormal, Vector3f planePoint) {
		Vector3f rayVector = ray.direction;
		Vector3f rayPoint = ray.origin;
		Vector3f diff = new Vector3f(rayPoint); diff.sub(planePoint);
		float prod1 = diff.dot(planeNormal);
		float prod2 = rayVector.dot(planeNormal);
		float prod3 = prod1 / prod2;
		Vector3f p = new Vector3f(rayPoint); rayVector.scale(prod3); p.sub(rayVector);
		return p;
	}
}
