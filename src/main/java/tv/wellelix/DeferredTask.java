package tv.wellelix;

import android.view.View;

/**
 * Deferred work selected by kind: the end of a panel's hide animation (the root goes GONE unless
 * the panel was shown again meanwhile), hiding a view, or loading the guide cache's meta data.
 */
public final class DeferredTask implements Runnable {
    public final int kind;
    public final Object target;

    public DeferredTask(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        Object target = this.target;
        switch (kind) {
            case 8: {
                EpgPanel panel = (EpgPanel) target;
                if (!panel.shown) {
                    panel.root.setVisibility(View.GONE);
                }
                break;
            }
            case 9: {
                ExitDialog dialog = (ExitDialog) target;
                if (!dialog.shown) {
                    dialog.root.setVisibility(View.GONE);
                }
                break;
            }
            case 10:
                ((View) target).setVisibility(View.GONE);
                break;
            case 11:
                ((GuideDatabase) target).loadMeta();
                break;
            default: {
                SettingsPanel settings = (SettingsPanel) target;
                if (!settings.visible) {
                    settings.root.setVisibility(View.GONE);
                }
                break;
            }
        }
    }
}
