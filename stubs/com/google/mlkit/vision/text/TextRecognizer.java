// Stand-in for ML Kit's TextRecognizer (com.google.mlkit:text-recognition and
// text-recognition-devanagari: the Devanagari one is served by no registry, and the Latin one's
// engine is native code that runs only on a phone). It hands the image to Debian's tesseract
// command (packages tesseract-ocr, tesseract-ocr-hin): `tesseract <image> stdout -l <languages>`
// on a background thread, and the Task gets its output as the Text. A failing run (no tesseract,
// an unreadable image, a non-zero exit) fails the Task.
package com.google.mlkit.vision.text;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.mlkit.vision.common.InputImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class TextRecognizer {

    private final String languages;
    private volatile boolean closed;

    TextRecognizer(String languages) {
        this.languages = languages;
    }

    public Task<Text> process(InputImage image) {
        TaskCompletionSource<Text> result = new TaskCompletionSource<>();
        if (closed) {
            result.setException(new IllegalStateException("TextRecognizer is closed"));
            return result.getTask();
        }
        Thread worker = new Thread(() -> {
            try {
                result.setResult(new Text(tesseract(image.file())));
            } catch (Exception e) {
                result.setException(e);
            }
        }, "tesseract");
        worker.setDaemon(true);
        worker.start();
        return result.getTask();
    }

    public void close() {
        closed = true;
    }

    private String tesseract(File image) throws IOException, InterruptedException {
        File output = File.createTempFile("tesseract", ".txt");
        File errors = File.createTempFile("tesseract", ".err");
        try {
            Process run = new ProcessBuilder("tesseract", image.getPath(), "stdout", "-l", languages)
                .redirectOutput(output)
                .redirectError(errors)
                .start();
            if (run.waitFor() != 0) {
                throw new IOException("tesseract failed: " + read(errors).trim());
            }
            // tesseract ends each page with a form feed; the text is the rest.
            return read(output).replace("\f", "").trim();
        } finally {
            output.delete();
            errors.delete();
        }
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
