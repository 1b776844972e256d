/*
 * Computes the Euclidean distance between two points and the eye aspect ratio over six consecutive
 * landmarks.
 */
package com.valmeza.livingdetection.util;

import android.graphics.Point;

import java.util.ArrayList;

public class MathUtils {

    public static double euclideanDistance(Point a, Point b) {
        double squaredDistance = Math.pow((a.x-b.x), 2) + Math.pow((a.y -b.y),2);
        return Math.sqrt(squaredDistance);
    }

    public static double eyeAspectRatio(ArrayList<Point> eye,int startIndex) {

        double A = euclideanDistance(eye.get(startIndex+1), eye.get(startIndex+5));
        double B = euclideanDistance(eye.get(startIndex+2), eye.get(startIndex+4));
        double C = euclideanDistance(eye.get(startIndex+0), eye.get(startIndex+3));
        // Points 0 and 3 are the eye corners, and pairs (1,5) and (2,4) span the lids; for
        // example, A=B=2 and C=8 give 0.25.
        double ear = (A + B) / (2.0 * C);
        return ear;
    }
}
