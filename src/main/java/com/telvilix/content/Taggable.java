/*
 * Implementing tables share this one constant as their group-id column name.
 */
package com.telvilix.content;

/**
 * Tables whose rows can be put into groups: "tags" holds a JSON array of the group ids.
 */
public interface Taggable {

    public static final String TAGS = "tags";
}
