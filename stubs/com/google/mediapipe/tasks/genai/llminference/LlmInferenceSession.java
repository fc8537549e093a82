// Stand-in for MediaPipe's LLM session (com.google.mediapipe:tasks-genai, served by no registry
// here). No model runs: generateResponse answers from the prompt it was given, the same way every
// time. A prompt is read as blocks opened by label lines ("NOTE:", "TEXT:", "QUESTION:" …: a short
// line ending in ':' after a blank line; the label lines themselves are dropped). The reply is the
// text of the blocks, as given; when a block is labelled QUESTION, it is instead the sentence of
// the other blocks that shares the most words with the question (the first one when none does).
// A prompt without labels comes back whole. The option classes are the first commit's
// AutoValue_LlmInferenceSession_LlmInferenceSessionOptions.
package com.google.mediapipe.tasks.genai.llminference;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

/** One conversation with the engine: query chunks in, one response out. */
public final class LlmInferenceSession implements AutoCloseable {

    private static final Pattern LABEL = Pattern.compile("[^:\\n]{1,60}:");
    private static final Pattern SENTENCE_BREAK = Pattern.compile("(?<=[.!?।])\\s+|\\n+");
    private static final Pattern NON_WORD = Pattern.compile("[^\\p{L}\\p{N}]+");

    private final StringBuilder query = new StringBuilder();
    private boolean closed;

    private LlmInferenceSession() {}

    public static LlmInferenceSession createFromOptions(LlmInference engine, LlmInferenceSessionOptions options) {
        engine.options(); // throws when the engine is closed
        return new LlmInferenceSession();
    }

    public void addQueryChunk(String chunk) {
        open();
        query.append(chunk);
    }

    public String generateResponse() {
        open();
        StringBuilder given = new StringBuilder();
        StringBuilder question = new StringBuilder();
        StringBuilder into = null;
        boolean afterBlank = true;
        for (String line : query.toString().split("\n", -1)) {
            String trimmed = line.trim();
            if (afterBlank && LABEL.matcher(trimmed).matches()) {
                into = trimmed.equalsIgnoreCase("QUESTION:") ? question : given;
            } else if (into != null) {
                into.append(line).append('\n');
            }
            afterBlank = trimmed.isEmpty();
        }
        if (into == null) return query.toString().trim();
        String text = given.toString().trim();
        if (question.toString().trim().isEmpty()) return text;

        Set<String> asked = words(question.toString());
        String best = null;
        long bestHits = 0;
        for (String sentence : SENTENCE_BREAK.split(text)) {
            String s = sentence.trim().replaceFirst("^\\d{1,3}[.)]\\s*", "");
            if (s.isEmpty()) continue;
            long hits = words(s).stream().filter(asked::contains).count();
            if (best == null || hits > bestHits) {
                best = s;
                bestHits = hits;
            }
        }
        return best == null ? text : best;
    }

    private static Set<String> words(String text) {
        Set<String> out = new HashSet<>(Arrays.asList(NON_WORD.split(text.toLowerCase())));
        out.removeIf(w -> w.length() < 3);
        return out;
    }

    private void open() {
        if (closed) throw new IllegalStateException("LlmInferenceSession is closed");
    }

    @Override
    public void close() {
        closed = true;
    }

    /** Session options; AutoValue_LlmInferenceSession_LlmInferenceSessionOptions implements them. */
    public abstract static class LlmInferenceSessionOptions {
        public abstract int topK();
        public abstract float topP();
        public abstract float temperature();
        public abstract int randomSeed();
        public abstract Optional<String> loraPath();
        public abstract Optional<GraphOptions> graphOptions();
        public abstract Optional<Long> constraintHandle();
        public abstract Optional<PromptTemplates> promptTemplates();
        public abstract Builder toBuilder();

        /** A builder with every required value set (top-k 40, top-p 1, temperature 0.8, seed 0). */
        public static Builder builder() {
            return new AutoValue_LlmInferenceSession_LlmInferenceSessionOptions.Builder()
                .setTopK(40)
                .setTopP(1.0f)
                .setTemperature(0.8f)
                .setRandomSeed(0);
        }

        public abstract static class Builder {
            public abstract Builder setTopK(int topK);
            public abstract Builder setTopP(float topP);
            public abstract Builder setTemperature(float temperature);
            public abstract Builder setRandomSeed(int randomSeed);
            public abstract Builder setLoraPath(String loraPath);
            public abstract Builder setGraphOptions(GraphOptions graphOptions);
            public abstract Builder setConstraintHandle(long constraintHandle);
            public abstract Builder setPromptTemplates(PromptTemplates promptTemplates);
            abstract LlmInferenceSessionOptions autoBuild();

            public final LlmInferenceSessionOptions build() {
                return autoBuild();
            }
        }
    }
}
