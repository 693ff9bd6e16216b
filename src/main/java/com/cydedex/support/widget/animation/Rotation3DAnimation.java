/*
 * Spins a view one full turn about its vertical axis with a 3D camera, pivoting on the view's
 * centre.
 */
package com.cydedex.support.widget.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;

public class Rotation3DAnimation extends Animation {
	
    private Camera camera = new Camera();
    private int centerX;
    private int centerY;

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        centerX = width/2;
        centerY = height/2;
        // Sets a 3000 ms duration and a decelerating interpolator on every initialize, replacing
        // any values set earlier.
        this.setDuration(3000);
        this.setInterpolator(new DecelerateInterpolator());
    }
    
    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {
    	
        Matrix m = transformation.getMatrix();
        camera.save();
        // At interpolatedTime 0.25 the view is turned 90 degrees and seen edge-on.
        camera.rotateY(360*interpolatedTime);
        camera.getMatrix(m);
        // Shifting by minus the centre before and plus it after makes the view turn about its
        // middle instead of its top-left corner.
        m.preTranslate(-centerX, -centerY);
        m.postTranslate(centerX, centerY);
        camera.restore();
    }
}
