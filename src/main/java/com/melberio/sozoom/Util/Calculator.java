package com.melberio.sozoom.Util;

import android.graphics.Point;

public class Calculator {

    /**
     * The point at distance radius from center, measured from the line at right angles to
     * center-to-corner and turned by angle degrees: 0 and 180 give the two base points of a tail
     * that runs from the circle to the corner.
     */
    public static Point getPythagorasCoor(Point center, Point corner, int radius, int angle) {
        // For center (100, 100), corner (130, 140) and radius 50, atan2 gives 53.13 degrees, plus
        // 90 gives 143.13: angle 0 lands on (60, 130) and angle 180 on (140, 70).
        double direction = Math.atan2(corner.y - center.y, corner.x - center.x) + Math.toRadians(90 + angle);
        return new Point((int) Math.round(center.x + radius * Math.cos(direction)),
                (int) Math.round(center.y + radius * Math.sin(direction)));
    }
}
