package tv.wellelix;

import android.view.View;
import android.widget.TextView;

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
                        activity.settingsPanel = new SettingsPanel(activity, activity.overlayHost);
                    }
                    int mode = activity.focusState;
                    // Mode 6 is set below while settings is shown, so pressing Settings again only
                    // hides the dialog.
                    if (mode != 6) {
                        // Panels 3-5 sit on top of another mode; return to that one afterwards. The
                        // EPG panel (4) only opens over full screen (2).
                        activity.settingsReturnState = mode != 3 && mode != 4 && mode != 5 ? mode : mode == 4 ? 2 : activity.restoreFocusState;
                        // settingsReturnState is recorded before focusState is overwritten with 6
                        // below.
                        if (mode == 3) {
                            activity.listPanel.hide();
                        }
                        if (activity.focusState == 4) {
                            activity.epgPanel.hide();
                            // Undo what opening the EPG panel did: wall, top bar and pill.
                            activity.wall.animate().alpha(1f).setDuration(300L).start();
                            activity.topBar.animate().alpha(1f).setDuration(300L).start();
                            ((TextView) activity.findViewById(R.id.pillEpg)).setText("EPG  \u25b2");
                            activity.animateRect(activity.stageRect(), new SwitchSupplier(activity, 1), 200L, null);
                        }
                        if (activity.focusState == 5) {
                            activity.epgGrid.hide();
                        }
                        // Onboarding is hidden too; settings' BACK shows it again while no playlist
                        // URL is set.
                        if (mode == 7) {
                            activity.onboardingPanel.shown = false;
                            activity.onboardingPanel.root.animate().alpha(0f).setDuration(200L)
                                    .withEndAction(new InputFocusTask(activity.onboardingPanel, 1)).start();
                        }
                        activity.stopPreview();
                        if (activity.seekHud.getVisibility() == View.VISIBLE) {
                            activity.hideSeekHud();
                        }
                        activity.showChrome(false);
                        // Settings' BACK makes the wall and top bar focusable again.
                        activity.setChromeFocusable(false);
                        // The mode switches only after the other panels, overlays, seek HUD and
                        // chrome are hidden.
                        activity.focusState = 6;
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
