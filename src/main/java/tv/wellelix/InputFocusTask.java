package tv.wellelix;

import android.view.inputmethod.InputMethodManager;

/** Shows the soft keyboard for the onboarding input, or hides the panel once it is no longer shown. */
public final class InputFocusTask implements Runnable {
    public final int kind;
    public final OnboardingPanel onboardingPanel;

    public InputFocusTask(OnboardingPanel panel, int kind) {
        this.kind = kind;
        this.onboardingPanel = panel;
    }

    @Override public final void run() {
        switch(this.kind) {
            case 0:
                OnboardingPanel panel = this.onboardingPanel;
                // "input_method" is Context.INPUT_METHOD_SERVICE. A null manager means no keyboard
                // is shown.
                InputMethodManager inputMethodManager = (InputMethodManager)panel.activity.getSystemService("input_method");
                if(inputMethodManager != null) {
                    // 1 is InputMethodManager.SHOW_IMPLICIT.
                    inputMethodManager.showSoftInput(panel.input, 1);
                }

                return;
        }

        // Other kinds hide the root only if the panel was not shown again after this was posted.
        OnboardingPanel panel = this.onboardingPanel;
        if(!panel.shown) {
            panel.root.setVisibility(8);
        }
    }
}
