/*
 * Runs the app in Robolectric against the server from StandInTest.serve and reports what its first
 * screen shows. It builds a launcher intent, or a view intent for a station given in the station
 * system property, and polls the main looper for up to 30 s. The first AlertDialog found showing
 * has its text printed and is confirmed. The loop ends once the train list has an adapter and both
 * loading views are not visible. The visible texts are then printed, the window is drawn into a
 * bitmap saved as a PNG, and the server is stopped in finally even when a step fails.
 */
package com.elvitra.tagtavlan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import standin.StandInServer;

/**
 * The start command: the stand-in server, then the app as a launcher starts it. It answers the
 * consent question as a user would, waits until the list is shown, prints the screen's texts and
 * writes the window to target/start.png. A station (signature or short name) can be given with
 * -Dstation=..., passed as a deep link.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        StandInServer server = StandInTest.serve();
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            String station = System.getProperty("station");
            // Uri.encode escapes the station, so names with spaces or non-ASCII letters stay one
            // path segment.
            if (station != null && !station.isEmpty()) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://railboard.example/avg%C3%A5ngar/nu/" + Uri.encode(station)));
            }
            // setClass fixes the target to TrainListActivity for both intents, so neither relies
            // on intent-filter resolution.
            intent.setClass(RuntimeEnvironment.getApplication(), TrainListActivity.class);
            TrainListActivity activity = Robolectric.buildActivity(TrainListActivity.class, intent).setup().get();

            RecyclerView list = activity.findViewById(R.id.train_list);
            long end = System.currentTimeMillis() + 30000L;
            boolean answered = false;
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Dialog dialog = ShadowDialog.getLatestDialog();
                // answered limits this to the first dialog; continue re-checks at once without
                // sleeping.
                if (!answered && dialog instanceof AlertDialog && dialog.isShowing()) {
                    System.out.println("Question: " + texts(dialog.getWindow().getDecorView(), new StringBuilder()));
                    ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                    answered = true;
                    continue;
                }
                // If the 30 s run out before this holds, the loop simply ends and the current
                // state is printed and drawn anyway.
                boolean shown = list.getAdapter() != null && activity.findViewById(R.id.train_list_loading).getVisibility() != View.VISIBLE
                        && activity.findViewById(R.id.loading_top).getVisibility() != View.VISIBLE;
                if (answered && shown) {
                    break;
                }
                Thread.sleep(50L);
            }
            shadowOf(Looper.getMainLooper()).idle();

            View root = activity.getWindow().getDecorView();
            System.out.println(texts(root, new StringBuilder()));

            // Math.max(1, …) is needed because createBitmap rejects a zero width or height, which
            // a root that has not been laid out would give.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File file = new File("target/start.png");
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality value 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Window written to " + file.getAbsolutePath());
        } finally {
            StandInTest.stop(server);
        }
    }

    private static StringBuilder texts(View view, StringBuilder out) {
        // A hidden view skips its whole subtree, and empty texts are left out; each text goes on
        // its own line.
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }
}
