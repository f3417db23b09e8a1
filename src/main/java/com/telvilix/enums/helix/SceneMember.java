/*
 * Gives SceneAction and SceneTrigger a common face, so code can show and handle either kind of
 * scene member the same way.
 */
package com.telvilix.enums.helix;

/**
 * A kind of scene trigger, condition or action: its JSON type name, icon, label and the kind of
 * value its data holds.
 */
public interface SceneMember {
    String getJsonString();

    int getIconId();

    int getStringId();

    SceneMemberValueType getSceneMemberValueType();
}
