// Stand-in for ML Kit's on-device Translator (com.google.mlkit:translate, served by no registry
// here). It holds no translation model: translate gives the text back unchanged, whatever the two
// languages are. Like the real one it fails until downloadModelIfNeeded has run for its pair of
// languages ("downloading" only records the pair for this process) and after close.
package com.google.mlkit.nl.translate;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.model.DownloadConditions;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class Translator {

    private static final Set<String> DOWNLOADED = ConcurrentHashMap.newKeySet();

    private final TranslatorOptions options;
    private volatile boolean closed;

    Translator(TranslatorOptions options) {
        this.options = options;
    }

    public Task<Void> downloadModelIfNeeded(DownloadConditions conditions) {
        if (closed) return Tasks.forException(new IllegalStateException("Translator is closed"));
        DOWNLOADED.add(pair());
        return Tasks.forResult(null);
    }

    public Task<String> translate(String text) {
        if (closed) return Tasks.forException(new IllegalStateException("Translator is closed"));
        if (!DOWNLOADED.contains(pair())) {
            return Tasks.forException(new IllegalStateException("Translation model not downloaded: " + pair()));
        }
        return Tasks.forResult(text);
    }

    public void close() {
        closed = true;
    }

    private String pair() {
        return options.source + ">" + options.target;
    }
}
