package tv.wellelix;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

/** Exit dialog with Exit / Settings / Cancel buttons; Cancel is focused by default. */
public final class ExitDialog {
    public final View root;
    public final View[] buttons;
    /**
     * This is an index into buttons (0 Exit, 1 Settings, 2 Cancel). It starts on Cancel.
     */
    public int focus = 2;
    public boolean shown;

    public ExitDialog(MainActivity activity, FrameLayout host) {
        root = LayoutInflater.from(activity).inflate(R.layout.dialog_exit, host, false);
        host.addView(root);
        root.setVisibility(View.GONE);
        root.findViewById(R.id.btnExit).setOnClickListener(new DialogButtonListener(this, activity, 0));
        root.findViewById(R.id.btnSettings).setOnClickListener(new DialogButtonListener(this, activity, 1));
        root.findViewById(R.id.btnCancel).setOnClickListener(new DialogButtonListener(this, activity, 2));
        // Any click elsewhere in the dialog (e.g. the empty area between the
        // buttons) dismisses it and restores focus.
        root.setOnClickListener(new DialogButtonListener(this, activity, 3));
        // The array order must match the focus indices.
        buttons = new View[] {
                root.findViewById(R.id.btnExit),
                root.findViewById(R.id.btnSettings),
                root.findViewById(R.id.btnCancel)
        };
    }

    public final void hide() {
        // shown is cleared at once, while the 120 ms fade and its end action finish later.
        shown = false;
        root.animate().alpha(0f).setDuration(120).withEndAction(new DeferredTask(this, 9)).start();
    }
}
