// Stand-in for ML Kit's on-device Translator (com.google.mlkit:translate, served by no registry
// here). It hands the text to Debian's apertium command (`apertium -u <mode>`, the text on its
// standard input) on a background thread, for the pairs that Debian's language packages hold:
// English <-> Spanish (apertium-eng-spa) and French <-> Spanish (apertium-fr-es). As ML Kit fails
// when a language pack can't be had, downloadModelIfNeeded fails for a pair whose mode no installed
// package holds (or with no apertium at all); translate fails until downloadModelIfNeeded has
// succeeded for its pair, after close, and when apertium exits non-zero.
package com.google.mlkit.nl.translate;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.mlkit.common.model.DownloadConditions;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

public final class Translator {

    /** apertium's mode for each source>target pair of ML Kit's language codes. */
    private static final Map<String, String> MODES = Map.of(
        "en>es", "eng-spa", "es>en", "spa-eng", "fr>es", "fr-es", "es>fr", "es-fr");

    private static final Set<String> DOWNLOADED = ConcurrentHashMap.newKeySet();

    private final TranslatorOptions options;
    private volatile boolean closed;

    Translator(TranslatorOptions options) {
        this.options = options;
    }

    public Task<Void> downloadModelIfNeeded(DownloadConditions conditions) {
        return inBackground(() -> {
            String mode = MODES.get(pair());
            // `apertium -l` lists the installed modes, one a line.
            if (mode == null || !Arrays.asList(apertium("", "-l").split("\\s+")).contains(mode)) {
                throw new IllegalStateException("No translation model can be had for " + pair());
            }
            DOWNLOADED.add(pair());
            return null;
        });
    }

    public Task<String> translate(String text) {
        return inBackground(() -> {
            if (!DOWNLOADED.contains(pair())) {
                throw new IllegalStateException("Translation model not downloaded: " + pair());
            }
            // apertium may add or drop white space around a sentence (a dropped pronoun leaves a
            // space); the text keeps its own leading white space around the translation.
            String leading = text.substring(0, text.length() - text.stripLeading().length());
            return leading + apertium(text, "-u", MODES.get(pair())).strip();
        });
    }

    public void close() {
        closed = true;
    }

    private String pair() {
        return options.source + ">" + options.target;
    }

    private <T> Task<T> inBackground(Callable<T> work) {
        TaskCompletionSource<T> result = new TaskCompletionSource<>();
        if (closed) {
            result.setException(new IllegalStateException("Translator is closed"));
            return result.getTask();
        }
        Thread worker = new Thread(() -> {
            try {
                result.setResult(work.call());
            } catch (Exception e) {
                result.setException(e);
            }
        }, "apertium");
        worker.setDaemon(true);
        worker.start();
        return result.getTask();
    }

    /** Runs apertium with [arguments], [input] on its standard input, and gives its output. */
    private static String apertium(String input, String... arguments) throws IOException, InterruptedException {
        File in = File.createTempFile("apertium", ".in");
        File output = File.createTempFile("apertium", ".out");
        File errors = File.createTempFile("apertium", ".err");
        try {
            Files.write(in.toPath(), input.getBytes(StandardCharsets.UTF_8));
            String[] command = new String[arguments.length + 1];
            command[0] = "apertium";
            System.arraycopy(arguments, 0, command, 1, arguments.length);
            ProcessBuilder builder = new ProcessBuilder(command)
                .redirectInput(in)
                .redirectOutput(output)
                .redirectError(errors);
            builder.environment().put("LC_ALL", "C.UTF-8");
            Process run = builder.start();
            if (run.waitFor() != 0) {
                throw new IOException("apertium failed: " + read(errors).trim());
            }
            return read(output);
        } finally {
            in.delete();
            output.delete();
            errors.delete();
        }
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
