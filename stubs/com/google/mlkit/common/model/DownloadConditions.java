// Stand-in for ML Kit's model download conditions (com.google.mlkit common, pulled in by the
// translate library that no registry here serves). Translator.kt asks for no conditions, and the
// stand-in translator downloads nothing, so it carries none.
package com.google.mlkit.common.model;

public class DownloadConditions {

    private DownloadConditions() {}

    public static class Builder {
        public DownloadConditions build() {
            return new DownloadConditions();
        }
    }
}
