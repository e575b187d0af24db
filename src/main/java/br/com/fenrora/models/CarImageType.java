/*
 * Enumerates thirteen constants; ordinals follow declaration order, so inserting one shifts every
 * later ordinal.
 */
package br.com.fenrora.models;

public enum CarImageType {

    BACK,
    FRONT,
    RIGHT,
    LEFT,
    UPPER,
    SIDE_1,
    SIDE_2,
    BIKE_SIDE_1,
    BIKE_SIDE_2,
    TRUCK_SIDE_1,
    TRUCK_SIDE_2,
    SUV_SIDE_1,
    SUV_SIDE_2
}
