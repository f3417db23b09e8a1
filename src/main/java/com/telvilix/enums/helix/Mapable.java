/*
 * Gives a constant both a numeric wire code and a JSON name.
 */
package com.telvilix.enums.helix;

/**
 * A value with a wire byte code and a JSON name.
 */
public interface Mapable {
    int getByteCode();

    String getJsonString();
}
