// Stand-in for MediaPipe tasks-genai's graph options, implemented by the first commit's
// AutoValue_GraphOptions; the stand-in session builds no graph.
package com.google.mediapipe.tasks.genai.llminference;

public abstract class GraphOptions {
    public abstract boolean includeTokenCostCalculator();
    public abstract boolean enableVisionModality();
    public abstract boolean enableAudioModality();

    public static Builder builder() {
        return new AutoValue_GraphOptions.Builder();
    }

    public abstract static class Builder {
        public abstract Builder setIncludeTokenCostCalculator(boolean includeTokenCostCalculator);
        public abstract Builder setEnableVisionModality(boolean enableVisionModality);
        public abstract Builder setEnableAudioModality(boolean enableAudioModality);
        abstract GraphOptions autoBuild();

        public final GraphOptions build() {
            return autoBuild();
        }
    }
}
