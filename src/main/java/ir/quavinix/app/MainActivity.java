/*
 * Lets the user pick an image, copies it to the cache folder on a worker thread, runs FormOcr.run
 * on the copy and shows the returned text, or the exception's message, in a scrolling view.
 * onCreate builds the view and starts the picker at once. onActivityResult drops other requests,
 * cancellations and empty results.
 */
package ir.quavinix.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Asks for a photo of the form, runs FormOcr on it off the main thread and shows
 * the result, or the error's message, in a scrolling text view.
 */
public class MainActivity extends Activity {
    private static final int PICK = 1;

    /**
     * Stays empty until the worker thread posts its text; RunApp polls it for exactly that change.
     */
    TextView out;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        out = new TextView(this);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(out);
        setContentView(scroll);
        startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        if (request != PICK || result != RESULT_OK || data == null || data.getData() == null) return;
        // FormOcr reads a file, so the picked stream is copied to the cache folder first.
        File img = new File(getCacheDir(), "photo");
        new Thread(() -> {
            String text;
            try {
                try (InputStream in = getContentResolver().openInputStream(data.getData());
                     OutputStream o = new FileOutputStream(img)) {
                    // Copies in 64 KiB chunks; read gives -1 at end of stream, which the > 0 test
                    // also stops on.
                    byte[] b = new byte[65536]; int n;
                    while ((n = in.read(b)) > 0) o.write(b, 0, n);
                }
                text = FormOcr.run(this, img);
            } catch (Exception e) {
                // A failed copy or a failed FormOcr run both end here, so the user sees only the
                // message.
                text = e.getMessage();
            }
            // A final copy, because the lambda below cannot capture text, which is assigned in two
            // places.
            String shown = text;
            runOnUiThread(() -> out.setText(shown));
        }).start();
    }
}
