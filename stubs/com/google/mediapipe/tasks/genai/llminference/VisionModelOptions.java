// Stand-in for MediaPipe tasks-genai's vision model options: only named as a type by
// AutoValue_LlmInference_LlmInferenceOptions; nothing here reads images.
package com.google.mediapipe.tasks.genai.llminference;

public abstract class VisionModelOptions {}
