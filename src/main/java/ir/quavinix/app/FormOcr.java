package ir.quavinix.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Base64;

import com.googlecode.tesseract.android.TessBaseAPI;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * OCR via Tesseract (fas model). We auto-pick the page rotation by trying
 * 0/90/270/180 and scoring how many known form field labels the Persian OCR
 * finds, then return the plain transcript of the best rotation, the transcript
 * of its normalized image and, when found, the identity-number crops.
 */
final class FormOcr {
    private FormOcr() {}

    /**
     * Each label counts at most once, so score ranges 0..10.
     */
    private static final String[] KEYS = {"بازدید", "تعویض", "پلاک", "خودرو", "شاسی",
            "سیستم", "رنگ", "تیپ", "موتور", "مشخصات"};

    /**
     * Copies the traineddata files from assets if needed and runs the OCR.
     * Result: plain text, "\n===\n", normalized text and, if any, "\n===\n@@CROPS@@" + crops JSON.
     */
    static String run(Context ctx, File imgFile) throws Exception {
        File base = new File(ctx.getFilesDir(), "tess");
        // init takes base, the parent of the tessdata folder.
        File data = new File(base, "tessdata"); data.mkdirs();
        File code = new File(data, "fas.traineddata");
        // The file is copied again when it is missing or shorter than 100000 bytes.
        if (!code.exists() || code.length() < 100000) {
            try (InputStream in = ctx.getAssets().open("tessdata/fas.traineddata");
                 OutputStream out = new FileOutputStream(code)) {
                byte[] b = new byte[65536]; int n;
                while ((n = in.read(b)) > 0) out.write(b, 0, n);
            }
        }
        File engCode = new File(data, "eng.traineddata");
        if (!engCode.exists() || engCode.length() < 100000) {
            try (InputStream in = ctx.getAssets().open("tessdata/eng.traineddata");
                 OutputStream out = new FileOutputStream(engCode)) {
                byte[] b = new byte[65536]; int n;
                while ((n = in.read(b)) > 0) out.write(b, 0, n);
            }
        }

        Bitmap full = load(imgFile);
        TessBaseAPI api = new TessBaseAPI();
        try {
            if (!api.init(base.getAbsolutePath(), "fas")) throw new Exception("OCR init failed");
            // SINGLE_BLOCK page segmentation.
            api.setPageSegMode(TessBaseAPI.PageSegMode.PSM_SINGLE_BLOCK);
            // Auto-pick rotation on the gray image, with an early exit
            // once enough labels are found.
            int bestRot = 0; String bestTxt = ""; int bestScore = -1;
            // With the early exit, upright and quarter turns are tried before upside down.
            for (int r : new int[]{0, 90, 270, 180}) {
                Bitmap b = rotate(full, r);
                int[] px = new int[b.getWidth() * b.getHeight()];
                b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
                int[] pre = FormImage.gray(px);
                Bitmap grayB = Bitmap.createBitmap(FormImage.toArgb(pre), b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
                api.setImage(grayB);
                String t = api.getUTF8Text();
                grayB.recycle();
                // rotate returns full itself at 0 degrees, and full is still needed, so it is
                // never recycled here.
                if (b != full) b.recycle();
                int s = score(t);
                // Strict > keeps the earliest rotation on ties, so all-zero scores leave 0.
                if (s > bestScore) { bestScore = s; bestRot = r; bestTxt = t == null ? "" : t; }
                // Four of the ten labels is treated as enough.
                if (s >= 4) break; // found enough labels -> right rotation, stop
            }
            // Rotated again because the loop recycles every rotated copy.
            Bitmap best = rotate(full, bestRot);
            int W = best.getWidth(), H = best.getHeight();
            int[] pixels = new int[W * H];
            best.getPixels(pixels, 0, W, 0, 0, W, H);

            // Normalize the chosen rotation once: this image drives both the full
            // transcript decode and the identity-crop detection.
            int[] gray = FormImage.gray(pixels);
            int[] equalized = FormImage.normalize(gray, W, H);
            Bitmap normB = Bitmap.createBitmap(FormImage.toArgb(equalized), W, H, Bitmap.Config.ARGB_8888);
            api.setImage(normB);
            String txt = api.getUTF8Text();
            String hocr = null;
            // If hOCR fails, hocr stays null and idCrops returns "".
            try { hocr = api.getHOCRText(0); } catch (Throwable ignore) {}

            // Detect the identity numbers on the normalized image via the hOCR layout
            // (شاسی/موتور labels + the شماره words).
            String idCrops = "";
            // Crop errors are swallowed so both transcripts are still returned.
            try { idCrops = idCrops(api, base, normB, hocr); } catch (Throwable ignore) {}
            normB.recycle();
            return (bestTxt == null ? "" : bestTxt) + "\n===\n" + (txt == null ? "" : txt)
                    + (idCrops.isEmpty() ? "" : "\n===\n@@CROPS@@" + idCrops);
        } finally {
            // Runs even on exceptions, releasing the native engine.
            api.recycle();
        }
    }

    /** hOCR word span: bbox x0 y0 x1 y1 and the word's inner HTML. */
    private static final Pattern WORD = Pattern.compile(
        "<span class='ocrx_word'[^>]*title='bbox (\\d+) (\\d+) (\\d+) (\\d+)[^']*'[^>]*>(.*?)</span>",
        Pattern.DOTALL);

    /**
     * Maps Arabic yeh and kaf to the Persian letters and ZWNJ to a space, so label contains()
     * checks match either spelling.
     */
    private static String nz(String s) { return s.replaceAll("<[^>]+>", "").replace('\u064a', '\u06cc').replace('\u0643', '\u06a9').replace('\u200c', ' ').trim(); }

    /**
     * From the hOCR find the شاسی label, the موتور label after it and the شماره
     * words, then crop the number area left of each label and read it.
     * Returns {"chassis":{...},"engine":{...}} or "".
     */
    private static String idCrops(TessBaseAPI fas, File base, Bitmap normB, String hocr) throws Exception {
        if (hocr == null) return "";
        int[] lblChassis = null, lblMotor = null;
        List<int[]> digitRuns = new ArrayList<int[]>();
        Matcher wm = WORD.matcher(hocr);
        while (wm.find()) {
            int x0 = Integer.parseInt(wm.group(1)), y0 = Integer.parseInt(wm.group(2));
            int x1 = Integer.parseInt(wm.group(3)), y1 = Integer.parseInt(wm.group(4));
            String raw = nz(wm.group(5));
            // The first شاسی wins; موتور counts only after it in hOCR order.
            if (raw.contains("شاسی") && lblChassis == null) lblChassis = new int[]{x0, y0, x1, y1};
            else if (raw.contains("موتور") && lblMotor == null && lblChassis != null) lblMotor = new int[]{x0, y0, x1, y1}; // engine label after the chassis one
            if (raw.contains("شماره")) digitRuns.add(new int[]{x0, y0, x1, y1});
        }
        if (lblChassis == null) return "";

        // Label height, at least 12 px, sets the row tolerance and the crop height.
        int L = Math.max(12, lblChassis[3] - lblChassis[1]);
        int chassisRightX = lblChassis[2] + 30;         // fallback: just past its label
        for (int[] r : digitRuns) {
            int cy = (r[1] + r[3]) / 2, cyLbl = (lblChassis[1] + lblChassis[3]) / 2;
            // Same row within 2L, with a left edge between 8 px left of and 160 px right of the
            // label's right edge.
            if (Math.abs(cy - cyLbl) < 2 * L && r[0] >= lblChassis[2] - 8 && r[0] <= lblChassis[2] + 160) {
                // At the first match the fallback is still set, so r[2] replaces it outright.
                chassisRightX = Math.max(chassisRightX == lblChassis[2] + 30 ? 0 : chassisRightX, r[2]);
                break;
            }
        }

        TessBaseAPI eng = new TessBaseAPI();
        JSONObject root = new JSONObject();
        try {
            // Without the eng model no crops are produced.
            if (!eng.init(base.getAbsolutePath(), "eng")) return "";
            eng.setPageSegMode(TessBaseAPI.PageSegMode.PSM_SINGLE_LINE);
            // The VIN alphabet, which omits I, O and Q.
            eng.setVariable("tessedit_char_whitelist", "ABCDEFGHJKLMNPRSTUVWXYZ0123456789");
            fas.setPageSegMode(TessBaseAPI.PageSegMode.PSM_SINGLE_LINE);
            // Persian digits U+06F0..U+06F9 only.
            fas.setVariable("tessedit_char_whitelist", "\u06f0\u06f1\u06f2\u06f3\u06f4\u06f5\u06f6\u06f7\u06f8\u06f9");
            int W = normB.getWidth(), H = normB.getHeight();
            root.put("chassis", oneCrop(eng, fas, normB, 0, lblChassis, W, H, L));
            if (lblMotor != null) {
                // The engine number lies between the chassis area and the engine label, capped 20
                // px left of that label.
                int xr = Math.min(chassisRightX, lblMotor[0] - 20);
                root.put("engine", oneCrop(eng, fas, normB, xr, lblMotor, W, H, L));
            }
        } finally { eng.recycle(); fas.setVariable("tessedit_char_whitelist", ""); fas.setPageSegMode(TessBaseAPI.PageSegMode.PSM_SINGLE_BLOCK);
}
        return root.toString();
    }

    /**
     * Crop the area from x0 to the label, scale it to 110px high, read it with eng and fas,
     * return {"eng":...,"fas":...,"img":JPEG data URL}, or {} if the area is too small.
     */
    private static JSONObject oneCrop(TessBaseAPI eng, TessBaseAPI fas, Bitmap normB, int x0, int[] lbl, int W, int H, int L) throws Exception {
        int cy = (lbl[1] + lbl[3]) / 2;
        // Right edge 3 px left of the label; height ±1.9L, so L = 20 gives 76 px.
        int x1 = Math.min(W, lbl[0] - 3);
        int y0 = Math.max(0, cy - (int)(1.9 * L));
        int y1 = Math.min(H, cy + (int)(1.9 * L));
        int cx0 = Math.max(0, x0);
        // Areas under 40 px wide or 15 px tall yield {}.
        if (x1 - cx0 < 40 || y1 - y0 < 15) return new JSONObject();
        Bitmap c = Bitmap.createBitmap(normB, cx0, y0, x1 - cx0, y1 - y0);
        // Keeps aspect ratio: 300x76 scales to about 434x110.
        float k = 110f / c.getHeight();
        Bitmap big = Bitmap.createScaledBitmap(c, Math.max(1, Math.round(c.getWidth() * k)), 110, true);
        c.recycle();
        // read the crop through both eng + fas.
        eng.setImage(big);
        String engTxt = eng.getUTF8Text();
        fas.setImage(big);
        String fasTxt = fas.getUTF8Text();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        big.compress(Bitmap.CompressFormat.JPEG, 80, bo);
        big.recycle();
        JSONObject o = new JSONObject();
        o.put("eng", engTxt == null ? "" : engTxt.trim());
        o.put("fas", fasTxt == null ? "" : fasTxt.trim());
        o.put("img", "data:image/jpeg;base64," + Base64.encodeToString(bo.toByteArray(), Base64.NO_WRAP));
        return o;
    }

    private static int score(String text) {
        if (text == null) return 0; int c = 0;
        for (String k : KEYS) if (text.contains(k)) c++;
        return c;
    }

    private static Bitmap load(File f) throws Exception {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getAbsolutePath(), opt);
        int mx = Math.max(opt.outWidth, opt.outHeight), s = 1;
        while (mx / (s * 2) >= 2000) s *= 2; // subsample while the longer side stays >= 2000px
        opt.inJustDecodeBounds = false;
        opt.inSampleSize = s;
        Bitmap b = BitmapFactory.decodeFile(f.getAbsolutePath(), opt);
        if (b == null) throw new Exception("decode failed");
        int deg = 0;
        try {
            // Missing or unreadable EXIF leaves deg at 0.
            int o = new ExifInterface(f.getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (o == ExifInterface.ORIENTATION_ROTATE_90) deg = 90;
            else if (o == ExifInterface.ORIENTATION_ROTATE_180) deg = 180;
            else if (o == ExifInterface.ORIENTATION_ROTATE_270) deg = 270;
        } catch (Exception ignore) { /* no exif */ }
        // The longer side ends at exactly 2000 px, so smaller images are enlarged too.
        float scale = 2000f / Math.max(b.getWidth(), b.getHeight());
        Matrix m = new Matrix();
            if (deg != 0) m.postRotate(deg);
            if (scale != 1f) m.postScale(scale, scale);
            Bitmap full = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
            if (full != b) b.recycle();
        return full;
    }

    private static Bitmap rotate(Bitmap b, int deg) {
        // Returns the same instance at 0 degrees; callers must not recycle it then.
        if (deg == 0) return b;
        Matrix m = new Matrix(); m.postRotate(deg);
        return Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
    }
}
