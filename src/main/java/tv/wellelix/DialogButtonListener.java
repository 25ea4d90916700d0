package tv.wellelix;

import android.view.View;

/** Click handler for the exit dialog's buttons, selected by action. */
public final class DialogButtonListener implements View.OnClickListener {
    public final int action;
    public final ExitDialog dialog;
    public final MainActivity activity;

    public DialogButtonListener(ExitDialog dialog, MainActivity activity, int action) {
        this.action = action;
        this.dialog = dialog;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // The actions are 0 Exit, 1 Settings, 2 Cancel and 3 the dialog backdrop. Action 3 takes
        // the default branch, which behaves like Cancel.
        switch (action) {
            case 0:
                this.dialog.hide();
                this.activity.finish();
                return;
            case 1:
                {
                    this.dialog.hide();
                    MainActivity activity = this.activity;
                    // The settings panel is created on first use and then reused.
                    if (activity.settingsPanel == null) {
                        activity.settingsPanel = new SettingsPanel(activity, activity.overlayRoot);
                    }
                    int mode = activity.screenMode;
                    // Mode 6 is set below while settings is shown, so pressing Settings again only
                    // hides the dialog.
                    if (mode != 6) {
                        // Panels 3-5 sit on top of another mode; return to that one afterwards.
                        activity.modeBeforeSettings = mode != 3 && mode != 4 && mode != 5 ? mode : activity.underlyingMode;
                        // modeBeforeSettings is recorded before screenMode is overwritten with 6
                        // below.
                        if (mode == 3) {
                            activity.epgPanel.hide();
                        }
                        if (activity.screenMode == 4) {
                            activity.sidePanel.hide();
                            activity.animateView(activity.stageView(), new ActivityAction(activity, 1), 200L, null);
                        }
                        if (activity.screenMode == 5) {
                            activity.timelineView.hide();
                        }
                        activity.clearOverlays();
                        if (activity.guideView.getVisibility() == View.VISIBLE) {
                            activity.setGuideVisible(false);
                        }
                        activity.setInfoVisible(false);
                        // The mode switches only after the other panels, overlays, guide and info
                        // are hidden.
                        activity.screenMode = 6;
                        activity.settingsPanel.show();
                    }
                    return;
                }
            case 2:
                this.dialog.hide();
                this.activity.restoreFocus();
                return;
            default:
                this.dialog.hide();
                this.activity.restoreFocus();
                return;
        }
    }
}
