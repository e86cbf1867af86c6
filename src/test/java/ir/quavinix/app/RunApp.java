/*
 * Drives MainActivity headless under Robolectric. run() prints the result for the photo named by
 * -Dimage, and MainActivityTest shares show(). show sets up the activity, takes the picker intent
 * it started and answers it with a file URI for the photo. It then pumps the main looper until the
 * worker thread's text reaches the view.
 */
package ir.quavinix.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The host's part of the start command: starts MainActivity under Robolectric, answers
 * its picker with the photo named by -Dimage and prints what the app shows.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    @Test
    public void run() throws Exception {
        // Without -Dimage the property is null and new File throws NullPointerException.
        System.out.println(show(new File(System.getProperty("image"))));
    }

    /** What MainActivity shows once it has read the photo. */
    static String show(File photo) throws Exception {
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(app);
        // setup() ran onCreate, which already started the picker, so this request is there to
        // answer.
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The result comes from another thread through the main looper; ten minutes at most.
        for (int i = 0; i < 6000 && app.out.getText().length() == 0; i++) {
            // Runs the posted setText; the loop stops at the first non-empty text, or returns ""
            // after 6000 x 100 ms.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        return app.out.getText().toString();
    }
}
