/*
 * Turns a fling into one of four swipe directions. onFling takes the start and end points of its
 * two MotionEvents, getAngle turns them into degrees in [0, 360) with upward on screen as 90, and
 * Direction.get maps each 90-degree sector centred on an axis to a direction. The result goes to
 * onSwipe for subclasses to override; the base version returns false, so the fling is not
 * consumed.
 */
package moo.locker.listener;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class OnSwipeListener extends GestureDetector.SimpleOnGestureListener {

    public enum Direction{
        up,
        down,
        left,
        right;

        public static Direction get(double angle){
            if(inRange(angle, 45, 135)){
                return Direction.up;
            }else if(inRange(angle, 0,45) || inRange(angle, 315, 360)){
                return Direction.right;
            }else if(inRange(angle, 225, 315)){
                return Direction.down;
            }else{
                return Direction.left;
            }
        }

        private static boolean inRange(double angle, float init, float end){
            return (angle>=init) && (angle<end);
        }
    }
    public double getAngle(float x1, float y1, float x2, float y2) {

        // y1 - y2 flips screen coordinates so that upward is positive. Adding PI and then 180
        // degrees makes a full turn, so the modulo only moves atan2's (-180, 180] into [0, 360).
        // Example: a swipe 100 px straight up gives atan2(100, 0) = PI/2, then 270 + 180 = 450,
        // and 450 % 360 = 90, which is up.
        double rad = Math.atan2(y1 - y2, x2 - x1) + Math.PI;
        return (rad * 180 / Math.PI + 180) % 360;
    }

    public Direction getDirection(float x1, float y1, float x2, float y2){
        double angle = getAngle(x1, y1, x2, y2);
        return Direction.get(angle);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return onSwipe(getDirection(e1.getX(), e1.getY(), e2.getX(), e2.getY()), e1, e2, velocityX, velocityY);
    }

    public boolean onSwipe(Direction direction, MotionEvent e1, MotionEvent e2, float velocityX, float velocityY){
        return false;
    }
}
