/*
 * Runs steps in list order, at most one dialog at a time, and ends by telling the listener it
 * completed or was cancelled. The index only moves through showNextWizardStep or a direct
 * showWizardStep, and running past the last step completes. Steps get the static data object at
 * the moment they are shown, so setJsonData affects only steps shown after it.
 */
package com.telvilix.wizards;

import android.app.Dialog;
import android.content.Context;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks a series of questions, one dialog per step. The answers collect in one JSON object that
 * all wizards share (getJsonData), so callers can preset answers and keep them across recreation.
 */
public class Wizard {

    /**
     * One question. It shows its dialog, writes the answer into data, then calls
     * wizard.showNextWizardStep(), or wizard.cancel() when the user backs out.
     */
    public interface WizardStep {
        Dialog show(Context context, JSONObject data, Wizard wizard);
    }

    /**
     * Static, so every Wizard instance reads and writes the same object until setJsonData replaces
     * it.
     */
    private static JSONObject sJsonData = new JSONObject();

    private final Context mContext;
    private final List<WizardStep> mSteps = new ArrayList<>();
    /**
     * -1 before start, so the first showNextWizardStep shows step 0.
     */
    private int mCurrentStep = -1;
    private Dialog mDialog;
    private WizardCompleteListener mListener;

    public Wizard(Context context) {
        mContext = context;
    }

    public static JSONObject getJsonData() {
        return sJsonData;
    }

    public static void setJsonData(JSONObject data) {
        sJsonData = data;
    }

    public void addWizardStep(WizardStep step) {
        mSteps.add(step);
    }

    public void clearWizardSteps() {
        mSteps.clear();
    }

    public void removeWizardStep(int index) {
        if (index >= 0 && index < mSteps.size()) {
            mSteps.remove(index);
        }
    }

    public int getWizardStepCount() {
        return mSteps.size();
    }

    public boolean hasWizardSteps() {
        return !mSteps.isEmpty();
    }

    public int getCurrentWizardStepIndex() {
        return mCurrentStep;
    }

    public void setWizardCompleteListener(WizardCompleteListener listener) {
        mListener = listener;
    }

    public void showNextWizardStep() {
        showWizardStep(mCurrentStep + 1);
    }

    /**
     * Past the last step the wizard completes.
     */
    public void showWizardStep(int index) {
        // Closing the previous dialog first keeps a single step on screen.
        dismiss();
        // Indexes below 0 are not checked and make get throw; with no steps, showNextWizardStep
        // completes at once with the current data.
        if (index >= mSteps.size()) {
            wizardComplete();
            return;
        }
        mCurrentStep = index;
        mDialog = mSteps.get(index).show(mContext, sJsonData, this);
    }

    public void wizardComplete() {
        dismiss();
        if (mListener != null) {
            mListener.wizardComplete(sJsonData);
        }
    }

    public void cancel() {
        dismiss();
        if (mListener != null) {
            mListener.wizardCanceled();
        }
    }

    /**
     * After destroy, a completion or cancel from a still-pending step notifies nobody.
     */
    public void destroy() {
        dismiss();
        mListener = null;
    }

    /**
     * dismiss does not fire a dialog's cancel listener, so moving between steps never reports a
     * cancel.
     */
    private void dismiss() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        mDialog = null;
    }
}
