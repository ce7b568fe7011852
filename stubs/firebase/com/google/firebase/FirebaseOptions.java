// Stand-in for Google's Firebase client: the options the app builds from its session.
package com.google.firebase;

public final class FirebaseOptions {
    private final String applicationId;
    private final String apiKey;

    private FirebaseOptions(String applicationId, String apiKey) {
        this.applicationId = applicationId;
        this.apiKey = apiKey;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public static final class Builder {
        private String applicationId;
        private String apiKey;

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Builder setApiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public FirebaseOptions build() {
            if (applicationId == null || applicationId.isEmpty()) {
                throw new IllegalArgumentException("ApplicationId must be set.");
            }
            return new FirebaseOptions(applicationId, apiKey);
        }
    }
}
