/*
 * Lets pickers and lists show any implementing constant by its label resource.
 */
package com.telvilix.enums.helix;

/**
 * A value with a label string resource.
 */
public interface Displayable {
    int getStringResourceId();
}
