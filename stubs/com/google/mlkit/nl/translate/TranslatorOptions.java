// Stand-in for ML Kit's TranslatorOptions (com.google.mlkit:translate, served by no registry
// here): the source and target language of a Translator.
package com.google.mlkit.nl.translate;

public final class TranslatorOptions {

    final String source;
    final String target;

    private TranslatorOptions(String source, String target) {
        this.source = source;
        this.target = target;
    }

    public static final class Builder {
        private String source;
        private String target;

        public Builder setSourceLanguage(String source) {
            this.source = source;
            return this;
        }

        public Builder setTargetLanguage(String target) {
            this.target = target;
            return this;
        }

        public TranslatorOptions build() {
            if (source == null || target == null) {
                throw new IllegalArgumentException("Source and target language must be set");
            }
            return new TranslatorOptions(source, target);
        }
    }
}
