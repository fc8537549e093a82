// Stand-in for MediaPipe tasks-genai's audio model options, implemented by the first commit's
// AutoValue_AudioModelOptions; nothing here reads audio.
package com.google.mediapipe.tasks.genai.llminference;

public abstract class AudioModelOptions {
    public abstract int maxAudioSequenceLength();

    public static Builder builder() {
        return new AutoValue_AudioModelOptions.Builder();
    }

    public abstract static class Builder {
        public abstract Builder setMaxAudioSequenceLength(int maxAudioSequenceLength);
        abstract AudioModelOptions autoBuild();

        public final AudioModelOptions build() {
            return autoBuild();
        }
    }
}
