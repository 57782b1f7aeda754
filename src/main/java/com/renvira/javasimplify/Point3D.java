/*
 * Adds Z to Point; Simplify3D's default extractor casts points here.
 */
package com.renvira.javasimplify;

public interface Point3D extends Point {


    double getZ();

}
