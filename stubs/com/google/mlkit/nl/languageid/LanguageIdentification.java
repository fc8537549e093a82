// Stand-in for ML Kit's language identification entry point (com.google.mlkit:language-id,
// served by no registry here).
package com.google.mlkit.nl.languageid;

public final class LanguageIdentification {

    private LanguageIdentification() {}

    public static LanguageIdentifier getClient() {
        return new LanguageIdentifier();
    }
}
