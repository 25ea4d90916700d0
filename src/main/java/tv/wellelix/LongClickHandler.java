/*
 * Serves two long-press actions. Kind 0 forwards the press to a click listener, passing the
 * callback as the clicked view, so a long press acts like a click. Any other kind forces an EPG
 * refresh on the activity and updates the settings panel's guide note. Every long press is
 * consumed.
 */
package tv.wellelix;

import android.view.KeyEvent;

public final class LongClickHandler implements android.view.View.OnLongClickListener {
    public final int kind;
    public final Object target;
    public final KeyEvent.Callback callback;
    public LongClickHandler(Object target, KeyEvent.Callback callback, int kind) {
        this.kind = kind; this.target = target; this.callback = callback;
    }
    @Override public boolean onLongClick(android.view.View v) {
        boolean called;
        switch (kind) {
            case 0:
                ((android.view.View.OnClickListener) target).onClick((android.view.View) callback);
                called = true;
                break;
            default:
                SettingsPanel panel1 = (SettingsPanel) target;
                ((MainActivity) callback).refreshEpg(true);
                panel1.updateGuideNote();
                called = true;
                break;
        }
        return called;
    }
}
