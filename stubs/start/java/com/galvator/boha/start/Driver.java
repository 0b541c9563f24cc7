/*
 * Part of the start (AppStart): performs a person's actions on the app under Robolectric and
 * tells what the screen shows. It follows the activities the app starts and hands their results
 * back, as Android would. The tests use it too.
 */
package com.galvator.boha.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class Driver {
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Intent> requests = new ArrayList<>();
    private Intent chooser;
    private int toastsSeen = 0;
    public long settleMillis = 600;

    public <T extends Activity> T open(Class<T> activityClass) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass).setup();
        stack.add(controller);
        requests.add(null);
        follow();
        return controller.get();
    }

    public Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    /** A view by its id name, else by its text (a button without id); NAME:N is the Nth (from 0) of several. */
    public View view(String name) {
        String[] nameIndex = name.split(":");
        Activity activity = top();
        int id = activity.getResources().getIdentifier(nameIndex[0], "id", activity.getPackageName());
        List<View> found = new ArrayList<>();
        Dialog dialog = dialog();
        if (dialog != null) find(dialog.getWindow().getDecorView(), id, nameIndex[0], found);
        find(activity.getWindow().getDecorView(), id, nameIndex[0], found);
        int index = nameIndex.length > 1 ? Integer.parseInt(nameIndex[1]) : 0;
        if (found.size() <= index) throw new IllegalArgumentException("no view " + name);
        return found.get(index);
    }

    private static void find(View view, int id, String text, List<View> found) {
        if (id != 0 ? view.getId() == id : view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            found.add(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            find(((ViewGroup) view).getChildAt(i), id, text, found);
    }

    public void tap(String idName) {
        view(idName).performClick();
        follow();
    }

    /** Types the text into an EditText, selects entry N of a Spinner or sets a SeekBar to N. */
    public void type(String idName, String text) {
        View view = view(idName);
        if (view instanceof Spinner) ((Spinner) view).setSelection(Integer.parseInt(text));
        else if (view instanceof SeekBar) ((SeekBar) view).setProgress(Integer.parseInt(text));
        else ((EditText) view).setText(text);
        follow();
    }

    public void menu(String idName) {
        Activity activity = top();
        shadowOf(activity).clickMenuItem(activity.getResources().getIdentifier(idName, "id", activity.getPackageName()));
        follow();
    }

    /** The open dialog, or null. */
    public Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Picks item index of the open dialog's list. */
    public void item(int index) {
        shadowOf((AlertDialog) dialog()).clickOnItem(index);
        follow();
    }

    /** Presses the open dialog's button: positive, negative or neutral. */
    public void button(String which) {
        int button = which.startsWith("pos") ? AlertDialog.BUTTON_POSITIVE
                : which.startsWith("neg") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_NEUTRAL;
        ((AlertDialog) dialog()).getButton(button).performClick();
        follow();
    }

    /** Answers the open chooser with a file of this machine, as the documents provider (PickedFiles) serves it. */
    public void pick(File file) {
        if (chooser == null) throw new IllegalStateException("no chooser is open");
        Intent request = chooser;
        chooser = null;
        shadowOf(top()).receiveResult(request, Activity.RESULT_OK, new Intent().setData(PickedFiles.uri(file)));
        follow();
    }

    public void back() {
        Dialog dialog = dialog();
        // Android's back key leaves a non-cancelable dialog open, but here any open dialog is
        // dismissed.
        if (dialog != null) dialog.dismiss();
        else top().onBackPressed();
        follow();
    }

    public void waitFor(long millis) {
        Host.settle(millis);
        follow();
    }

    /** Runs what the app has posted, then starts the activities it asked for and ends finished ones. */
    private void follow() {
        Host.settle(settleMillis);
        for (boolean changed = true; changed; ) {
            changed = false;
            ShadowActivity top = shadowOf(top());
            Intent started = top.getNextStartedActivity();
            if (started != null) {
                changed = true;
                // A chooser is held for pick rather than shown. An intent with no component, or
                // one naming another package's component, is dropped, where Android would start a
                // matching activity.
                if (Intent.ACTION_CHOOSER.equals(started.getAction())) {
                    chooser = started;
                } else if (started.getComponent() != null
                        && started.getComponent().getPackageName().equals(top().getPackageName())) {
                    try {
                        @SuppressWarnings("unchecked")
                        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(started.getComponent().getClassName());
                        // The activity underneath is not paused here, unlike Android, which pauses
                        // it before the new one resumes.
                        stack.add(Robolectric.buildActivity(cls, started).setup());
                        requests.add(started);
                    } catch (ClassNotFoundException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
            if (stack.size() > 1 && top().isFinishing()) {
                changed = true;
                ActivityController<? extends Activity> finished = stack.remove(stack.size() - 1);
                Intent request = requests.remove(requests.size() - 1);
                ShadowActivity shadow = shadowOf(finished.get());
                // Only the finished activity goes through its lifecycle. The one beneath gets the
                // result but is not restarted or resumed, whereas Android resumes it after
                // delivering the result.
                finished.pause().stop().destroy();
                shadowOf(top()).receiveResult(request, shadow.getResultCode(), shadow.getResultIntent());
            }
            Host.settle(50);
        }
    }

    /** What the screen shows: the activity, its texts, the open dialog and new toasts. */
    public String describe() {
        StringBuilder sb = new StringBuilder();
        Activity activity = top();
        sb.append("[").append(activity.getClass().getSimpleName());
        if (activity.getActionBar() != null && activity.getActionBar().getSubtitle() != null)
            sb.append(" | ").append(activity.getActionBar().getSubtitle());
        sb.append("]\n");
        texts(activity.getWindow().getDecorView(), sb);
        Dialog dialog = dialog();
        if (dialog instanceof AlertDialog) {
            org.robolectric.shadows.ShadowAlertDialog d = shadowOf((AlertDialog) dialog);
            sb.append("dialog: ").append(d.getTitle()).append("\n");
            if (d.getMessage() != null) sb.append("  ").append(d.getMessage()).append("\n");
            CharSequence[] items = ((AlertDialog) dialog).getListView() != null ? d.getItems() : null;
            for (int i = 0; items != null && i < items.length; i++) sb.append("  ").append(i).append(") ").append(items[i]).append("\n");
            texts(dialog.getWindow().getDecorView(), sb);
        } else if (dialog != null) {
            sb.append("dialog:\n");
            texts(dialog.getWindow().getDecorView(), sb);
        }
        if (chooser != null) sb.append("chooser: ").append(chooser.getStringExtra(Intent.EXTRA_TITLE)).append("\n");
        int toasts = ShadowToast.shownToastCount();
        if (toasts > toastsSeen) {
            sb.append("toast: ").append(ShadowToast.getTextOfLatestToast());
            if (toasts > toastsSeen + 1) sb.append("  (+").append(toasts - toastsSeen - 1).append(" before)");
            sb.append("\n");
            toastsSeen = toasts;
        }
        return sb.toString();
    }

    private static void texts(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof CompoundButton && ((CompoundButton) view).isChecked() && view.getId() != View.NO_ID) {
            sb.append(view.getResources().getResourceEntryName(view.getId())).append(": [x] ")
                    .append(((CompoundButton) view).getText()).append("\n");
        }
        Object value = view instanceof Spinner ? ((Spinner) view).getSelectedItem()
                : view instanceof SeekBar ? (Object) ((SeekBar) view).getProgress() : null;
        if (value != null && view.getId() != View.NO_ID)
            sb.append(view.getResources().getResourceEntryName(view.getId())).append(": ").append(value).append("\n");
        if (view instanceof TextView && !(view instanceof Button) && view.getId() != View.NO_ID) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) {
                String name;
                try {
                    name = view.getResources().getResourceEntryName(view.getId());
                } catch (RuntimeException e) {
                    name = "#" + view.getId();
                }
                sb.append(name).append(": ").append(text).append("\n");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), sb);
        }
    }

    /** Saves a picture of the screen as PNG. */
    public void shot(File file) throws Exception {
        View root = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
