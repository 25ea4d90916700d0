package tv.wellelix;

import android.content.Context;
import android.view.View;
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
                // A null manager means no keyboard is shown.
                InputMethodManager inputMethodManager = (InputMethodManager)panel.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if(inputMethodManager != null) {
                    inputMethodManager.showSoftInput(panel.input, InputMethodManager.SHOW_IMPLICIT);
                }

                return;
        }

        // Other kinds hide the root only if the panel was not shown again after this was posted.
        OnboardingPanel panel = this.onboardingPanel;
        if(!panel.shown) {
            panel.root.setVisibility(View.GONE);
        }
    }
}
