// Stand-in for MediaPipe's on-device LLM engine (com.google.mediapipe:tasks-genai, served by no
// registry here). It runs no model: it checks the model file and hands its options to
// LlmInferenceSession, which answers from the prompt it is given. The option classes are the
// first commit's AutoValue_LlmInference_LlmInferenceOptions.
package com.google.mediapipe.tasks.genai.llminference;

import android.content.Context;
import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/** The engine: one per model file, shared by the sessions made from it. */
public final class LlmInference implements AutoCloseable {

    private final LlmInferenceOptions options;
    private volatile boolean closed;

    private LlmInference(LlmInferenceOptions options) {
        this.options = options;
    }

    /** Fails as the real engine does when there is no model to load: missing or empty file. */
    public static LlmInference createFromOptions(Context context, LlmInferenceOptions options) {
        File model = new File(options.modelPath());
        if (!model.isFile() || model.length() == 0) {
            throw new IllegalStateException("Model file not found or empty: " + model);
        }
        return new LlmInference(options);
    }

    LlmInferenceOptions options() {
        if (closed) throw new IllegalStateException("LlmInference is closed");
        return options;
    }

    @Override
    public void close() {
        closed = true;
    }

    /** Only named by the options; nothing here picks a backend. */
    public enum Backend {}

    /** Engine options; AutoValue_LlmInference_LlmInferenceOptions implements them. */
    public abstract static class LlmInferenceOptions {
        public abstract String modelPath();
        public abstract int maxTokens();
        public abstract int maxNumImages();
        public abstract int maxTopK();
        public abstract List<Integer> supportedLoraRanks();
        public abstract Optional<VisionModelOptions> visionModelOptions();
        public abstract Optional<AudioModelOptions> audioModelOptions();
        public abstract Optional<Backend> preferredBackend();
        public abstract Builder toBuilder();

        /** A builder with the values the caller need not set: no images, top-k up to 40, no LoRA ranks. */
        public static Builder builder() {
            return new AutoValue_LlmInference_LlmInferenceOptions.Builder()
                .setMaxNumImages(0)
                .setMaxTopK(40)
                .setSupportedLoraRanks(Collections.emptyList());
        }

        public abstract static class Builder {
            public abstract Builder setModelPath(String modelPath);
            public abstract Builder setMaxTokens(int maxTokens);
            public abstract Builder setMaxNumImages(int maxNumImages);
            public abstract Builder setMaxTopK(int maxTopK);
            public abstract Builder setSupportedLoraRanks(List<Integer> supportedLoraRanks);
            public abstract Builder setVisionModelOptions(VisionModelOptions visionModelOptions);
            public abstract Builder setAudioModelOptions(AudioModelOptions audioModelOptions);
            public abstract Builder setPreferredBackend(Backend preferredBackend);
            abstract LlmInferenceOptions autoBuild();

            public final LlmInferenceOptions build() {
                return autoBuild();
            }
        }
    }
}
