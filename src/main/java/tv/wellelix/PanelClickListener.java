/*
 * Click handler shared by the settings and onboarding views, dispatching on kind. Kind 0 steps the
 * settings time zone forward by one and kind 1 steps the language forward. Any other kind submits
 * the onboarding panel. The owner must be a SettingsPanel for kinds 0 and 1 and an OnboardingPanel
 * otherwise, or the cast fails.
 */
package tv.wellelix;

import android.view.View;

public final class PanelClickListener implements View.OnClickListener {
    public final int kind;
    public final Object owner;

    public PanelClickListener(Object owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                SettingsPanel settingsPanel = (SettingsPanel) this.owner;
                settingsPanel.cycleValue(1, settingsPanel.timeZoneRow);
                return;
            case 1:
                SettingsPanel settingsPanel2 = (SettingsPanel) this.owner;
                settingsPanel2.cycleValue(1, settingsPanel2.languageRow);
                return;
            default:
                OnboardingPanel onboardingPanel = (OnboardingPanel) this.owner;
                onboardingPanel.submit();
                return;
        }
    }
}
