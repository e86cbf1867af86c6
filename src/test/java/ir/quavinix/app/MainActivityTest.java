/*
 * Runs the whole app through RunApp.show on photos under src/test/resources and checks the shown
 * text. That text must split on "===" lines into two transcripts holding the labels, then a
 * @@CROPS@@ marker followed by JSON. The JSON has chassis and engine entries, each with an eng
 * reading and a JPEG data URL. OCR goes through the TessBaseAPI in the stubs folder, which runs
 * the tesseract command, so that command and its models must be present.
 */
package ir.quavinix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** Labels that both transcripts must hold. */
    private static void assertLabels(String text) {
        // Checks the three Persian labels as literal substrings.
        for (String label : new String[]{"پلاک", "خودرو", "مشخصات"})
            assertTrue(label + " in " + text, text.contains(label));
    }

    @Test
    public void readsTheFormAndCropsBothNumbers() throws Exception {
        String[] parts = RunApp.show(new File("src/test/resources/form.jpg")).split("\n===\n");
        // A missing or extra separator fails here, before any label check.
        assertEquals(3, parts.length);
        assertLabels(parts[0]);
        assertLabels(parts[1]);
        assertTrue(parts[2], parts[2].startsWith("@@CROPS@@"));
        JSONObject crops = new JSONObject(parts[2].substring("@@CROPS@@".length()));
        JSONObject chassis = crops.getJSONObject("chassis"), engine = crops.getJSONObject("engine");
        assertTrue(chassis.toString(), chassis.getString("eng").contains("123456"));
        assertTrue(engine.toString(), engine.getString("eng").contains("654321"));
        // "/9j/" is the base64 of JPEG's starting bytes FF D8 FF, so the crop is really JPEG data,
        // not just labeled as JPEG.
        assertTrue(chassis.getString("img").startsWith("data:image/jpeg;base64,/9j/"));
        assertTrue(engine.getString("img").startsWith("data:image/jpeg;base64,/9j/"));
    }

    @Test
    public void picksTheRotationOfATurnedPhoto() throws Exception {
        // Only the first transcript is checked for the turned photo.
        assertLabels(RunApp.show(new File("src/test/resources/turned.jpg")).split("\n===\n")[0]);
    }

    @Test
    public void showsWhyAFileIsNoImage() throws Exception {
        File text = File.createTempFile("form", ".jpg");
        Files.writeString(text.toPath(), "not a photo");
        // The whole shown text is the exception message caught in MainActivity, not a transcript.
        assertEquals("decode failed", RunApp.show(text));
    }
}
