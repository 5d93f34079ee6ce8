package ro.ixsalia.buzzey.helpers.activity_flip_helper;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a view in 3D, with perspective, from one angle to another about an axis through
 * (centerX, centerY): the vertical axis (a card flip), or the horizontal axis when
 * rotatesAroundXAxis is set. Angles are in degrees.
 */
public class Rotate3DAnimation extends Animation {

    private final float fromDegrees;
    private final float toDegrees;
    private final float centerX;
    private final float centerY;
    private final boolean rotatesAroundXAxis;
    private final Camera camera = new Camera();

    public Rotate3DAnimation(float fromDegrees, float toDegrees, float centerX, float centerY, boolean rotatesAroundXAxis) {
        this.fromDegrees = fromDegrees;
        this.toDegrees = toDegrees;
        this.centerX = centerX;
        this.centerY = centerY;
        this.rotatesAroundXAxis = rotatesAroundXAxis;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {
        float degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime;
        Matrix matrix = transformation.getMatrix();

        camera.save();
        if (rotatesAroundXAxis) {
            camera.rotateX(degrees);
        } else {
            camera.rotateY(degrees);
        }
        camera.getMatrix(matrix);
        camera.restore();

        // Rotate about the centre instead of the top-left corner.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }
}
