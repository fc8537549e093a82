/*
 * Holds three boolean feature flags in an immutable value that is built through the nested
 * Builder. The Builder keeps each flag as a boxed Boolean that starts as null, so none has a
 * default: all three setters must be called, even to pass false, or autoBuild throws. It throws
 * one IllegalStateException naming every unset flag. equals and hashCode both cover all three
 * flags, so equal objects hash alike.
 */
package com.google.mediapipe.tasks.genai.llminference;

final class AutoValue_GraphOptions extends GraphOptions {

  private final boolean includeTokenCostCalculator;

  private final boolean enableVisionModality;

  private final boolean enableAudioModality;

  private AutoValue_GraphOptions(
      boolean includeTokenCostCalculator,
      boolean enableVisionModality,
      boolean enableAudioModality) {
    this.includeTokenCostCalculator = includeTokenCostCalculator;
    this.enableVisionModality = enableVisionModality;
    this.enableAudioModality = enableAudioModality;
  }

  @Override
  public boolean includeTokenCostCalculator() {
    return includeTokenCostCalculator;
  }

  @Override
  public boolean enableVisionModality() {
    return enableVisionModality;
  }

  @Override
  public boolean enableAudioModality() {
    return enableAudioModality;
  }

  @Override
  public String toString() {
    return "GraphOptions{"
        + "includeTokenCostCalculator=" + includeTokenCostCalculator + ", "
        + "enableVisionModality=" + enableVisionModality + ", "
        + "enableAudioModality=" + enableAudioModality
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Any GraphOptions implementation compares equal if its three accessors return the same flags,
    // not only this class.
    if (o instanceof GraphOptions) {
      GraphOptions that = (GraphOptions) o;
      return this.includeTokenCostCalculator == that.includeTokenCostCalculator()
          && this.enableVisionModality == that.enableVisionModality()
          && this.enableAudioModality == that.enableAudioModality();
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    // Booleans are hashed as 1231 for true and 1237 for false, the same values Boolean.hashCode
    // uses. The running value is multiplied by 1000003 before each field so that field order
    // changes the result.
    h$ ^= includeTokenCostCalculator ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= enableVisionModality ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= enableAudioModality ? 1231 : 1237;
    return h$;
  }

  static final class Builder extends GraphOptions.Builder {
    /**
     * A null here means the setter was never called. autoBuild relies on that, so these must stay
     * boxed.
     */
    private Boolean includeTokenCostCalculator;
    private Boolean enableVisionModality;
    private Boolean enableAudioModality;
    @Override
    public GraphOptions.Builder setIncludeTokenCostCalculator(boolean includeTokenCostCalculator) {
      this.includeTokenCostCalculator = includeTokenCostCalculator;
      return this;
    }
    @Override
    public GraphOptions.Builder setEnableVisionModality(boolean enableVisionModality) {
      this.enableVisionModality = enableVisionModality;
      return this;
    }
    @Override
    public GraphOptions.Builder setEnableAudioModality(boolean enableAudioModality) {
      this.enableAudioModality = enableAudioModality;
      return this;
    }
    @Override
    GraphOptions autoBuild() {
      // For example, if only setIncludeTokenCostCalculator was called, the message is "Missing
      // required properties: enableVisionModality enableAudioModality".
      String missing = "";
      if (this.includeTokenCostCalculator == null) {
        missing += " includeTokenCostCalculator";
      }
      if (this.enableVisionModality == null) {
        missing += " enableVisionModality";
      }
      if (this.enableAudioModality == null) {
        missing += " enableAudioModality";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_GraphOptions(
          this.includeTokenCostCalculator,
          this.enableVisionModality,
          this.enableAudioModality);
    }
  }

}
