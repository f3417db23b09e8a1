/*
 * Single constant, so every wizard built from this type is for a zone.
 */
package com.telvilix.enums;

/**
 * Kinds of item a notification wizard is built for.
 */
public enum EventType {
    ZONE
}
