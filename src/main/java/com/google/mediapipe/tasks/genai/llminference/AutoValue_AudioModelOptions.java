/*
 * Holds one int limit, maxAudioSequenceLength, in an immutable value that can only be made through
 * the nested Builder. autoBuild refuses to build until the setter has been called. equals accepts
 * any AudioModelOptions and reads its accessor, and hashCode mixes the same field in, so equal
 * objects hash alike.
 */
package com.google.mediapipe.tasks.genai.llminference;

final class AutoValue_AudioModelOptions extends AudioModelOptions {

  private final int maxAudioSequenceLength;

  private AutoValue_AudioModelOptions(
      int maxAudioSequenceLength) {
    this.maxAudioSequenceLength = maxAudioSequenceLength;
  }

  @Override
  public int maxAudioSequenceLength() {
    return maxAudioSequenceLength;
  }

  @Override
  public String toString() {
    return "AudioModelOptions{"
        + "maxAudioSequenceLength=" + maxAudioSequenceLength
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof AudioModelOptions) {
      AudioModelOptions that = (AudioModelOptions) o;
      return this.maxAudioSequenceLength == that.maxAudioSequenceLength();
    }
    return false;
  }

  @Override
  public int hashCode() {
    // With a value of 5, the hash is 1 * 1000003, which is 1000003, XOR 5, which gives 1000006.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= maxAudioSequenceLength;
    return h$;
  }

  static final class Builder extends AudioModelOptions.Builder {
    /**
     * This is boxed so that null means "never set", which is what autoBuild checks; a primitive
     * would default to 0 and pass silently.
     */
    private Integer maxAudioSequenceLength;
    Builder() {
    }
    @Override
    public AudioModelOptions.Builder setMaxAudioSequenceLength(int maxAudioSequenceLength) {
      this.maxAudioSequenceLength = maxAudioSequenceLength;
      return this;
    }
    @Override
    AudioModelOptions autoBuild() {
      // The names of unset properties build up here so that one exception can list all of them.
      String missing = "";
      if (this.maxAudioSequenceLength == null) {
        missing += " maxAudioSequenceLength";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_AudioModelOptions(
          this.maxAudioSequenceLength);
    }
  }

}
