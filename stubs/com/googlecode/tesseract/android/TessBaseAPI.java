/*
 * Stand-in for tess-two's TessBaseAPI, whose native libraries don't load in the JVM. It keeps the
 * members that FormOcr calls and hands the work to Debian's tesseract command, with the models
 * read from the tessdata folder under the path given to init.
 */
package com.googlecode.tesseract.android;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TessBaseAPI {
    /** Page segmentation numbers, as tesseract's --psm takes them. */
    public static final class PageSegMode {
        public static final int PSM_SINGLE_BLOCK = 6;
        public static final int PSM_SINGLE_LINE = 7;
    }

    private String tessdata, language;
    private int pageSegMode = PageSegMode.PSM_SINGLE_BLOCK;
    private final Map<String, String> variables = new LinkedHashMap<String, String>();
    private File image;

    /** False when datapath/tessdata holds no model for the language. */
    public boolean init(String datapath, String language) {
        File dir = new File(datapath, "tessdata");
        if (!new File(dir, language + ".traineddata").isFile()) return false;
        this.tessdata = dir.getAbsolutePath();
        this.language = language;
        return true;
    }

    public void setPageSegMode(int mode) { pageSegMode = mode; }

    /** An empty value clears the variable, as tesseract takes it. */
    public void setVariable(String name, String value) { variables.put(name, value); }

    /** The bitmap is written as PNG, the file that tesseract reads. */
    public void setImage(Bitmap bmp) {
        try {
            if (image == null) image = File.createTempFile("tess", ".png");
            try (OutputStream out = new FileOutputStream(image)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Each call starts the tesseract command on the saved PNG and turns a nonzero exit into a
     * RuntimeException. In tess-two, recognition runs in the loaded native library.
     */
    public String getUTF8Text() { return tesseract(false); }

    /**
     * The page argument is ignored here, while tess-two passes it to Tesseract's hOCR output.
     */
    public String getHOCRText(int page) { return tesseract(true); }

    public void recycle() {
        if (image != null) image.delete();
        image = null;
    }

    private String tesseract(boolean hocr) {
        List<String> cmd = new ArrayList<String>();
        cmd.add("tesseract"); cmd.add(image.getAbsolutePath()); cmd.add("stdout");
        cmd.add("--tessdata-dir"); cmd.add(tessdata);
        cmd.add("-l"); cmd.add(language);
        cmd.add("--psm"); cmd.add(String.valueOf(pageSegMode));
        if (hocr) { cmd.add("-c"); cmd.add("tessedit_create_hocr=1"); }
        for (Map.Entry<String, String> v : variables.entrySet()) {
            cmd.add("-c"); cmd.add(v.getKey() + "=" + v.getValue());
        }
        try {
            Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            byte[] text;
            try (InputStream in = p.getInputStream()) { text = in.readAllBytes(); }
            if (p.waitFor() != 0) throw new RuntimeException("tesseract failed: " + p.exitValue());
            return new String(text, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
