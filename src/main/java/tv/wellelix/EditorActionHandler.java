package tv.wellelix;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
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
                // Only key-down counts for Enter, so one press submits once.
                if(actionId != EditorInfo.IME_ACTION_GO && actionId != EditorInfo.IME_ACTION_DONE && (event == null || event.getKeyCode() != KeyEvent.KEYCODE_ENTER || event.getAction() != KeyEvent.ACTION_DOWN)) {
                    return false;
                }

                panel1.submit();
                return true;
            }
            default: {
                SettingsPanel panel = (SettingsPanel)this.target;
                // Settings accepts only DONE or an Enter key-down, not GO.
                if(actionId != EditorInfo.IME_ACTION_DONE && (event == null || event.getKeyCode() != KeyEvent.KEYCODE_ENTER || event.getAction() != KeyEvent.ACTION_DOWN)) {
                    return false;
                }

                // true consumes the event so the IME does not act on it too.
                panel.endEdit(true);
                return true;
            }
        }
    }
}
