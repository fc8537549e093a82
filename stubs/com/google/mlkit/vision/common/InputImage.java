// Stand-in for ML Kit's InputImage (com.google.mlkit vision common; the recognisers that read it
// get stand-ins too, see TextRecognizer). It keeps a copy of the image's bytes in a temporary file
// for the stand-in recogniser to hand to tesseract.
package com.google.mlkit.vision.common;

import android.content.Context;
import android.net.Uri;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class InputImage {

    private final File file;

    private InputImage(File file) {
        this.file = file;
    }

    /** Copies the image at [uri]; throws IOException when it can't be opened or read. */
    public static InputImage fromFilePath(Context context, Uri uri) throws IOException {
        File file = File.createTempFile("inputimage", ".img");
        file.deleteOnExit();
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) throw new IOException("Could not open " + uri);
            byte[] buf = new byte[64 * 1024];
            for (int n; (n = in.read(buf)) >= 0; ) out.write(buf, 0, n);
        } catch (IOException | RuntimeException e) {
            file.delete();
            throw e;
        }
        return new InputImage(file);
    }

    /** The copied image, for the stand-in recogniser. */
    public File file() {
        return file;
    }
}
