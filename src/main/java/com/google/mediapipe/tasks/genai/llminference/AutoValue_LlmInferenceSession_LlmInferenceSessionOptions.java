/*
 * Holds per-session generation settings in an immutable value. Four sampling values are required:
 * topK, topP, temperature and randomSeed. Four more are optional and held as Optional: loraPath,
 * graphOptions, constraintHandle and promptTemplates. The Builder starts the required values as
 * null and the optional ones as Optional.empty(); autoBuild rejects a builder if any required
 * value is still null. toBuilder copies every field into a new Builder, so a caller can change a
 * few settings and build a second instance while the first stays as it was. equals and hashCode
 * cover all eight fields, so equal objects hash alike.
 */
package com.google.mediapipe.tasks.genai.llminference;

import java.util.Optional;

final class AutoValue_LlmInferenceSession_LlmInferenceSessionOptions extends LlmInferenceSession.LlmInferenceSessionOptions {

  private final int topK;

  private final float topP;

  private final float temperature;

  private final int randomSeed;

  /**
   * A built instance always holds an Optional here, never null, because the Builder starts each
   * Optional at empty and only replaces it with Optional.of.
   */
  private final Optional<String> loraPath;

  private final Optional<GraphOptions> graphOptions;

  private final Optional<Long> constraintHandle;

  private final Optional<PromptTemplates> promptTemplates;

  private AutoValue_LlmInferenceSession_LlmInferenceSessionOptions(
      int topK,
      float topP,
      float temperature,
      int randomSeed,
      Optional<String> loraPath,
      Optional<GraphOptions> graphOptions,
      Optional<Long> constraintHandle,
      Optional<PromptTemplates> promptTemplates) {
    this.topK = topK;
    this.topP = topP;
    this.temperature = temperature;
    this.randomSeed = randomSeed;
    this.loraPath = loraPath;
    this.graphOptions = graphOptions;
    this.constraintHandle = constraintHandle;
    this.promptTemplates = promptTemplates;
  }

  @Override
  public int topK() {
    return topK;
  }

  @Override
  public float topP() {
    return topP;
  }

  @Override
  public float temperature() {
    return temperature;
  }

  @Override
  public int randomSeed() {
    return randomSeed;
  }

  @Override
  public Optional<String> loraPath() {
    return loraPath;
  }

  @Override
  public Optional<GraphOptions> graphOptions() {
    return graphOptions;
  }

  @Override
  public Optional<Long> constraintHandle() {
    return constraintHandle;
  }

  @Override
  public Optional<PromptTemplates> promptTemplates() {
    return promptTemplates;
  }

  @Override
  public String toString() {
    return "LlmInferenceSessionOptions{"
        + "topK=" + topK + ", "
        + "topP=" + topP + ", "
        + "temperature=" + temperature + ", "
        + "randomSeed=" + randomSeed + ", "
        + "loraPath=" + loraPath + ", "
        + "graphOptions=" + graphOptions + ", "
        + "constraintHandle=" + constraintHandle + ", "
        + "promptTemplates=" + promptTemplates
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof LlmInferenceSession.LlmInferenceSessionOptions) {
      LlmInferenceSession.LlmInferenceSessionOptions that = (LlmInferenceSession.LlmInferenceSessionOptions) o;
      // Floats are compared by their bit patterns, as hashCode also does. So NaN equals NaN, while
      // 0.0f and -0.0f differ; a plain == would give the reverse on both.
      return this.topK == that.topK()
          && Float.floatToIntBits(this.topP) == Float.floatToIntBits(that.topP())
          && Float.floatToIntBits(this.temperature) == Float.floatToIntBits(that.temperature())
          && this.randomSeed == that.randomSeed()
          && this.loraPath.equals(that.loraPath())
          && this.graphOptions.equals(that.graphOptions())
          && this.constraintHandle.equals(that.constraintHandle())
          && this.promptTemplates.equals(that.promptTemplates());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= topK;
    h$ *= 1000003;
    h$ ^= Float.floatToIntBits(topP);
    h$ *= 1000003;
    h$ ^= Float.floatToIntBits(temperature);
    h$ *= 1000003;
    h$ ^= randomSeed;
    h$ *= 1000003;
    // The Optional hashCode is 0 when the Optional is empty, and the hash of the value otherwise.
    h$ ^= loraPath.hashCode();
    h$ *= 1000003;
    h$ ^= graphOptions.hashCode();
    h$ *= 1000003;
    h$ ^= constraintHandle.hashCode();
    h$ *= 1000003;
    h$ ^= promptTemplates.hashCode();
    return h$;
  }

  /**
   * The new Builder starts with every required value already set, so calling autoBuild at once
   * gives an instance equal to this one.
   */
  @Override
  public LlmInferenceSession.LlmInferenceSessionOptions.Builder toBuilder() {
    return new AutoValue_LlmInferenceSession_LlmInferenceSessionOptions.Builder(this);
  }

  static final class Builder extends LlmInferenceSession.LlmInferenceSessionOptions.Builder {
    /**
     * These are boxed so that null can mean "not yet set", which autoBuild checks. The optional
     * fields below have no such check.
     */
    private Integer topK;
    private Float topP;
    private Float temperature;
    private Integer randomSeed;
    private Optional<String> loraPath = Optional.empty();
    private Optional<GraphOptions> graphOptions = Optional.empty();
    private Optional<Long> constraintHandle = Optional.empty();
    private Optional<PromptTemplates> promptTemplates = Optional.empty();
    Builder() {
    }
    /**
     * This copy constructor is used only by toBuilder. It unboxes nothing and reads each accessor
     * once.
     */
    private Builder(LlmInferenceSession.LlmInferenceSessionOptions source) {
      this.topK = source.topK();
      this.topP = source.topP();
      this.temperature = source.temperature();
      this.randomSeed = source.randomSeed();
      this.loraPath = source.loraPath();
      this.graphOptions = source.graphOptions();
      this.constraintHandle = source.constraintHandle();
      this.promptTemplates = source.promptTemplates();
    }
    @Override
    public LlmInferenceSession.LlmInferenceSessionOptions.Builder setTopK(int topK) {
      this.topK = topK;
      return this;
    }
    @Override
    public LlmInferenceSession.LlmInferenceSessionOptions.Builder setTopP(float topP) {
      this.topP = topP;
      return this;
    }
    @Override
    public LlmInferenceSession.LlmInferenceSessionOptions.Builder setTemperature(float temperature) {
      this.temperature = temperature;
      return this;
    }
    @Override
    public LlmInferenceSession.LlmInferenceSessionOptions.Builder setRandomSeed(int randomSeed) {
      this.randomSeed = randomSeed;
      return this;
    }
    @Override
    public LlmInferenceSession.LlmInferenceSessionOptions.Builder setLoraPath(String loraPath) {
      // Optional.of throws NullPointerException on a null argument. This setter cannot clear the
      // path back to empty.
      this.loraPath = Optional.of(loraPath);
      return this;
    }
    @Override
    public LlmInferenceSession.LlmInferenceSessionOptions.Builder setGraphOptions(GraphOptions graphOptions) {
      this.graphOptions = Optional.of(graphOptions);
      return this;
    }
    @Override
    public LlmInferenceSession.LlmInferenceSessionOptions.Builder setConstraintHandle(long constraintHandle) {
      // The primitive long is autoboxed into the Optional. A set handle of 0 is still present and
      // is different from an unset one.
      this.constraintHandle = Optional.of(constraintHandle);
      return this;
    }
    @Override
    public LlmInferenceSession.LlmInferenceSessionOptions.Builder setPromptTemplates(PromptTemplates promptTemplates) {
      this.promptTemplates = Optional.of(promptTemplates);
      return this;
    }
    @Override
    LlmInferenceSession.LlmInferenceSessionOptions autoBuild() {
      // For example, a builder on which only setTopK and setTemperature were called fails with
      // "Missing required properties: topP randomSeed".
      String missing = "";
      if (this.topK == null) {
        missing += " topK";
      }
      if (this.topP == null) {
        missing += " topP";
      }
      if (this.temperature == null) {
        missing += " temperature";
      }
      if (this.randomSeed == null) {
        missing += " randomSeed";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_LlmInferenceSession_LlmInferenceSessionOptions(
          this.topK,
          this.topP,
          this.temperature,
          this.randomSeed,
          this.loraPath,
          this.graphOptions,
          this.constraintHandle,
          this.promptTemplates);
    }
  }

}
