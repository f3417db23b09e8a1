/*
 * Single-method callback, so it can be given as a lambda.
 */
package com.telvilix.listeners;

/**
 * Told when the link-panel-user dialog ends, with whether the link was made.
 */
public interface OnLinkUserCompleteListener {
    void onLinkUserComplete(boolean success);
}
