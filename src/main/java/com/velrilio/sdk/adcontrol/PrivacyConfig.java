package com.velrilio.sdk.adcontrol;

/**
 * The user's privacy choices as the app sets them: consent to ads, adult, personalised ads.
 */
public class PrivacyConfig {
    private static final PrivacyConfig INSTANCE = new PrivacyConfig();

    /**
     * All three default to true until the app sets them. Volatile, so a setting made on any thread
     * is seen by loads.
     */
    private volatile boolean allowed = true;
    private volatile boolean adult = true;
    private volatile boolean personalized = true;

    public static PrivacyConfig getInstance() {
        return INSTANCE;
    }

    /**
     * False once the user refused consent; loads are then rejected with ERROR_GDPR_DENIED.
     */
    public static boolean isAllowed() {
        return INSTANCE.allowed;
    }

    public void setAllowed(boolean allowed) {
        this.allowed = allowed;
    }

    public boolean isAdult() {
        return adult;
    }

    public void setAdult(boolean adult) {
        this.adult = adult;
    }

    public boolean isPersonalized() {
        return personalized;
    }

    public void setPersonalized(boolean personalized) {
        this.personalized = personalized;
    }
}
