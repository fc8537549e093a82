/*
 * Holds engine-level configuration in an immutable value. It needs a model path, three int limits
 * and a list of LoRA ranks, and it can also take vision options, audio options and a preferred
 * backend. The Builder rejects a null modelPath or supportedLoraRanks as soon as the setter is
 * called. autoBuild then rejects any required field that was never set and names every such field
 * in one IllegalStateException. toBuilder fills a new Builder from an existing instance so that
 * variants can be built from it. equals and hashCode cover all eight fields.
 */
package com.google.mediapipe.tasks.genai.llminference;

import java.util.List;
import java.util.Optional;

final class AutoValue_LlmInference_LlmInferenceOptions extends LlmInference.LlmInferenceOptions {

  private final String modelPath;

  private final int maxTokens;

  private final int maxNumImages;

  private final int maxTopK;

  /**
   * This holds the same List reference that was passed to setSupportedLoraRanks; no copy is made
   * anywhere here.
   */
  private final List<Integer> supportedLoraRanks;

  private final Optional<VisionModelOptions> visionModelOptions;

  private final Optional<AudioModelOptions> audioModelOptions;

  private final Optional<LlmInference.Backend> preferredBackend;

  private AutoValue_LlmInference_LlmInferenceOptions(
      String modelPath,
      int maxTokens,
      int maxNumImages,
      int maxTopK,
      List<Integer> supportedLoraRanks,
      Optional<VisionModelOptions> visionModelOptions,
      Optional<AudioModelOptions> audioModelOptions,
      Optional<LlmInference.Backend> preferredBackend) {
    this.modelPath = modelPath;
    this.maxTokens = maxTokens;
    this.maxNumImages = maxNumImages;
    this.maxTopK = maxTopK;
    this.supportedLoraRanks = supportedLoraRanks;
    this.visionModelOptions = visionModelOptions;
    this.audioModelOptions = audioModelOptions;
    this.preferredBackend = preferredBackend;
  }

  @Override
  public String modelPath() {
    return modelPath;
  }

  @Override
  public int maxTokens() {
    return maxTokens;
  }

  @Override
  public int maxNumImages() {
    return maxNumImages;
  }

  @Override
  public int maxTopK() {
    return maxTopK;
  }

  @Override
  public List<Integer> supportedLoraRanks() {
    return supportedLoraRanks;
  }

  @Override
  public Optional<VisionModelOptions> visionModelOptions() {
    return visionModelOptions;
  }

  @Override
  public Optional<AudioModelOptions> audioModelOptions() {
    return audioModelOptions;
  }

  @Override
  public Optional<LlmInference.Backend> preferredBackend() {
    return preferredBackend;
  }

  @Override
  public String toString() {
    return "LlmInferenceOptions{"
        + "modelPath=" + modelPath + ", "
        + "maxTokens=" + maxTokens + ", "
        + "maxNumImages=" + maxNumImages + ", "
        + "maxTopK=" + maxTopK + ", "
        + "supportedLoraRanks=" + supportedLoraRanks + ", "
        + "visionModelOptions=" + visionModelOptions + ", "
        + "audioModelOptions=" + audioModelOptions + ", "
        + "preferredBackend=" + preferredBackend
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof LlmInference.LlmInferenceOptions) {
      LlmInference.LlmInferenceOptions that = (LlmInference.LlmInferenceOptions) o;
      // modelPath can be dereferenced without a null check because the setter refuses null and
      // autoBuild refuses an unset value.
      return this.modelPath.equals(that.modelPath())
          && this.maxTokens == that.maxTokens()
          && this.maxNumImages == that.maxNumImages()
          && this.maxTopK == that.maxTopK()
          && this.supportedLoraRanks.equals(that.supportedLoraRanks())
          && this.visionModelOptions.equals(that.visionModelOptions())
          && this.audioModelOptions.equals(that.audioModelOptions())
          && this.preferredBackend.equals(that.preferredBackend());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= modelPath.hashCode();
    h$ *= 1000003;
    h$ ^= maxTokens;
    h$ *= 1000003;
    h$ ^= maxNumImages;
    h$ *= 1000003;
    h$ ^= maxTopK;
    h$ *= 1000003;
    // List.hashCode depends on the elements and their order, which matches the equals check above.
    h$ ^= supportedLoraRanks.hashCode();
    h$ *= 1000003;
    h$ ^= visionModelOptions.hashCode();
    h$ *= 1000003;
    h$ ^= audioModelOptions.hashCode();
    h$ *= 1000003;
    h$ ^= preferredBackend.hashCode();
    return h$;
  }

  @Override
  public LlmInference.LlmInferenceOptions.Builder toBuilder() {
    return new AutoValue_LlmInference_LlmInferenceOptions.Builder(this);
  }

  static final class Builder extends LlmInference.LlmInferenceOptions.Builder {
    /**
     * All five required fields start as null, which marks them unset. The three Optionals start as
     * empty, so leaving them alone is allowed.
     */
    private String modelPath;
    private Integer maxTokens;
    private Integer maxNumImages;
    private Integer maxTopK;
    private List<Integer> supportedLoraRanks;
    private Optional<VisionModelOptions> visionModelOptions = Optional.empty();
    private Optional<AudioModelOptions> audioModelOptions = Optional.empty();
    private Optional<LlmInference.Backend> preferredBackend = Optional.empty();
    Builder() {
    }
    /**
     * Every required field is copied from an already valid instance, so a Builder made this way
     * passes autoBuild without further setter calls.
     */
    private Builder(LlmInference.LlmInferenceOptions source) {
      this.modelPath = source.modelPath();
      this.maxTokens = source.maxTokens();
      this.maxNumImages = source.maxNumImages();
      this.maxTopK = source.maxTopK();
      this.supportedLoraRanks = source.supportedLoraRanks();
      this.visionModelOptions = source.visionModelOptions();
      this.audioModelOptions = source.audioModelOptions();
      this.preferredBackend = source.preferredBackend();
    }
    @Override
    public LlmInference.LlmInferenceOptions.Builder setModelPath(String modelPath) {
      // The null check happens here at set time because autoBuild only checks that the field was
      // set and would treat a null as "missing".
      if (modelPath == null) {
        throw new NullPointerException("Null modelPath");
      }
      this.modelPath = modelPath;
      return this;
    }
    @Override
    public LlmInference.LlmInferenceOptions.Builder setMaxTokens(int maxTokens) {
      this.maxTokens = maxTokens;
      return this;
    }
    @Override
    public LlmInference.LlmInferenceOptions.Builder setMaxNumImages(int maxNumImages) {
      this.maxNumImages = maxNumImages;
      return this;
    }
    @Override
    public LlmInference.LlmInferenceOptions.Builder setMaxTopK(int maxTopK) {
      this.maxTopK = maxTopK;
      return this;
    }
    @Override
    public LlmInference.LlmInferenceOptions.Builder setSupportedLoraRanks(List<Integer> supportedLoraRanks) {
      // This gives the same immediate NullPointerException as setModelPath, so a null list fails
      // at the call site rather than later in autoBuild.
      if (supportedLoraRanks == null) {
        throw new NullPointerException("Null supportedLoraRanks");
      }
      this.supportedLoraRanks = supportedLoraRanks;
      return this;
    }
    @Override
    public LlmInference.LlmInferenceOptions.Builder setVisionModelOptions(VisionModelOptions visionModelOptions) {
      // Optional.of throws NullPointerException on null, so these three optional setters reject
      // null too, but without a named message.
      this.visionModelOptions = Optional.of(visionModelOptions);
      return this;
    }
    @Override
    public LlmInference.LlmInferenceOptions.Builder setAudioModelOptions(AudioModelOptions audioModelOptions) {
      this.audioModelOptions = Optional.of(audioModelOptions);
      return this;
    }
    @Override
    public LlmInference.LlmInferenceOptions.Builder setPreferredBackend(LlmInference.Backend preferredBackend) {
      this.preferredBackend = Optional.of(preferredBackend);
      return this;
    }
    @Override
    LlmInference.LlmInferenceOptions autoBuild() {
      // For example, a Builder with only the model path and the LoRA ranks set fails with "Missing
      // required properties: maxTokens maxNumImages maxTopK".
      String missing = "";
      if (this.modelPath == null) {
        missing += " modelPath";
      }
      if (this.maxTokens == null) {
        missing += " maxTokens";
      }
      if (this.maxNumImages == null) {
        missing += " maxNumImages";
      }
      if (this.maxTopK == null) {
        missing += " maxTopK";
      }
      if (this.supportedLoraRanks == null) {
        missing += " supportedLoraRanks";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_LlmInference_LlmInferenceOptions(
          this.modelPath,
          this.maxTokens,
          this.maxNumImages,
          this.maxTopK,
          this.supportedLoraRanks,
          this.visionModelOptions,
          this.audioModelOptions,
          this.preferredBackend);
    }
  }

}
