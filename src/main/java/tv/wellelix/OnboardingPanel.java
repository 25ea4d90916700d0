/*
 * First-run panel that collects a playlist URL or token. The constructor attaches a hidden view to
 * the stage and wires the button and the keyboard action to submit; showWithStatus fades it in,
 * and submit validates the text, marks the panel busy and hands the lookup to the player executor
 * as a ResultTask.
 */
package tv.wellelix;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

/** The first-run onboarding panel: one input that accepts a playlist URL or a token. */
public final class OnboardingPanel {
    public final MainActivity activity;
    public final View root;
    public final EditText input;
    public final View goButton;
    public final View busyIndicator;
    public final TextView statusText;
    public boolean shown;
    public boolean busy;

    public OnboardingPanel(MainActivity activity, FrameLayout stageFrame) {
        this.activity = activity;
        // Inflated without attaching, then added explicitly, and kept hidden until showWithStatus.
        this.root = LayoutInflater.from(activity).inflate(R.layout.panel_onboarding, stageFrame, false);
        stageFrame.addView(this.root);
        this.root.setVisibility(View.GONE);
        this.input = root.findViewById(R.id.onboardInput);
        this.goButton = root.findViewById(R.id.onboardGo);
        this.busyIndicator = root.findViewById(R.id.onboardBusy);
        this.statusText = root.findViewById(R.id.onboardStatus);
        this.goButton.setOnClickListener(new PanelClickListener(this, 2));
        input.setOnEditorActionListener(new EditorActionHandler(this, 0));
    }

    /** Fades the panel in with an optional status line and focuses the input. */
    public final void showWithStatus(String status) {
        this.shown = true;
        String statusMessage;
        // A null status clears any earlier message.
        if(status == null) {
            statusMessage = "";
        }
        else {
            statusMessage = status;
        }

        this.statusText.setText(statusMessage);
        // Alpha starts at 0 so the 200 ms fade always begins from invisible.
        root.setAlpha(0.0f);
        root.setVisibility(View.VISIBLE);
        root.animate().alpha(1.0f).setDuration(200).start();
        input.requestFocus();
        // Posted so the keyboard request runs after focus has moved to the input.
        input.post(new InputFocusTask(this, 0));
    }

    /** Starts the background lookup of the entered playlist URL or token. */
    public final void submit() {
        // While a lookup runs, further Enter presses or clicks are ignored.
        if(this.busy) {
            return;
        }

        String raw = this.input.getText().toString().trim();
        if(raw.isEmpty()) {
            this.statusText.setText("Enter a playlist URL or a token");
            return;
        }

        this.busy = true;
        this.busyIndicator.setVisibility(View.VISIBLE);
        // A playlist URL shows no message; anything else is treated as a token.
        this.statusText.setText((Provider.isPlaylistUrl(raw) ? "" : "Looking up token\u2026"));
        this.goButton.setEnabled(false);
        this.activity.playerExecutor.execute(new ResultTask(this, 10, raw));
    }
}
