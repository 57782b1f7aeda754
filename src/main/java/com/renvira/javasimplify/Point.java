/*
 * Exposes a 2D point's X and Y as doubles for simplification.
 */
package com.renvira.javasimplify;

public interface Point {


    double getX();

    double getY();


}
