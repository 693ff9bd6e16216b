package com.cydedex.support.widget.timeview;

public class MathUtils {

	/**
	 * gets angle by (x, y) coordinate.
	 * 
	 * @param x  x coordinate.
	 * @param y  y coordinate.
	 * @return angle in radians, from 0 up to 2 * PI.
     */
	public static double calculateAngle(float x, float y) {
		// The origin (0, 0) returns PI. Example: (1, -1) gives 2PI - PI/4, which is 7PI/4.
		double angle = Math.PI;
		if (y > 0) {
			if (x == 0) {
				angle = Math.PI / 2;
			} else if (x > 0) {
				angle = Math.atan(y / x);
			} else {// x<0
				angle = Math.PI + Math.atan(y / x);
			}
		} else if (y < 0) {
			if (x == 0) {
				angle = 3 * Math.PI / 2;
			} else if (x > 0) {
				angle = 2 * Math.PI + Math.atan(y / x);
			} else {// x<0
				angle = Math.PI + Math.atan(y / x);
			}
		} else {// y == 0
			if (x > 0) {
				angle = 0;
			} else
				angle = Math.PI;
		}
		return angle;
	}
}
