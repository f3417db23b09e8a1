package com.telvilix.wizards;

import org.json.JSONObject;

/**
 * Receives a wizard's outcome: cancelled, or complete with its shared answers.
 */
public interface WizardCompleteListener {

    void wizardCanceled();

    void wizardComplete(JSONObject data);
}
