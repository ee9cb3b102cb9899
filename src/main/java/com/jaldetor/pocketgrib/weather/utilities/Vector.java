/*
 * Pairs a magnitude with a direction as two public floats; the no-argument constructor leaves both
 * at zero.
 */
package com.jaldetor.pocketgrib.weather.utilities;

public class Vector {
    public float magnitude;
    public float direction;

    public Vector() {}

    public Vector(float _magnitude, float _direction) {
        magnitude = _magnitude;
        direction = _direction;
    }

    @Override
    public String toString() {
        return "Magnitude: " + magnitude + " Direction: " + direction;
    }
}
