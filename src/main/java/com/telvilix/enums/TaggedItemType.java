/*
 * Stored names must keep matching these constants for stored rows to map back.
 */
package com.telvilix.enums;

/**
 * Kinds of panel item that can be put in a group; the name is stored as tagged_items.item_type.
 */
public enum TaggedItemType {
    CAMERA,
    GROUP,
    ZONE,
    SCENE,
    DEVICE
}
