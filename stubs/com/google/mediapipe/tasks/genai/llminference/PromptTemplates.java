// Stand-in for MediaPipe tasks-genai's prompt templates: only named as a type by
// AutoValue_LlmInferenceSession_LlmInferenceSessionOptions; prompts are used as given.
package com.google.mediapipe.tasks.genai.llminference;

public abstract class PromptTemplates {}
