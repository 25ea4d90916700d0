package tv.wellelix;

import android.view.KeyEvent;
import android.widget.TextView;

/**
 * Editor action listener: kind 0 submits the onboarding panel, other kinds finish editing in the
 * settings panel. Both react to the IME action or an Enter key press.
 */
public final class EditorActionHandler implements TextView.OnEditorActionListener {
    public final int kind;
    public final Object target;

    public EditorActionHandler(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        switch(this.kind) {
            case 0: {
                OnboardingPanel panel1 = (OnboardingPanel)this.target;
                // actionId 2 and 6 are IME_ACTION_GO and IME_ACTION_DONE. Keycode 66 is Enter, and
                // action 0 is key-down only, so one press submits once.
                if(actionId != 2 && actionId != 6 && (event == null || event.getKeyCode() != 66 || event.getAction() != 0)) {
                    return false;
                }

                panel1.submit();
                return true;
            }
            default: {
                SettingsPanel panel = (SettingsPanel)this.target;
                // Settings accepts only DONE or an Enter key-down, not GO.
                if(actionId != 6 && (event == null || event.getKeyCode() != 66 || event.getAction() != 0)) {
                    return false;
                }

                // true consumes the event so the IME does not act on it too.
                panel.endEdit(true);
                return true;
            }
        }
    }
}
