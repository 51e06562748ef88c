/*
 * Holds a head orientation as whole-number yaw, pitch and roll values.
 */
package co.miveza.mgcsc.entities;

public class HeadPose {
	public int yaw;
	public int pitch;
	public int roll;
}
