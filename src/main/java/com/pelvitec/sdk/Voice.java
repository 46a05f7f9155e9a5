/*
 * Lists the text-to-speech voices accepted by say(String, Voice). Each constant pairs the voice
 * name sent in the speech command with display labels for language, gender and quality.
 */
package com.pelvitec.sdk;

public enum Voice {
    IT_PAOLA_MEDIUM("it_IT-paola-medium", "Italiano", "Femminile", "Media"),
    IT_RICCARDO_FASOL_X_LOW("it_IT-riccardo_fasol-x_low", "Italiano", "Maschile", "Bassa"),
    EN_US_AMY_MEDIUM("en_US-amy-medium", "English (US)", "Female", "Medium"),
    EN_US_RYAN_MEDIUM("en_US-ryan-medium", "English (US)", "Male", "Medium"),
    EN_GB_ALBA_MEDIUM("en_GB-alba-medium", "English (GB)", "Female", "Medium");

    private final String piperName;
    private final String language;
    private final String gender;
    private final String quality;

    Voice(String piperName, String language, String gender, String quality) {
        this.piperName = piperName;
        this.language = language;
        this.gender = gender;
        this.quality = quality;
    }

    /** Nome della voce per piper-tts, da passare a {@link PelviTec#say(String, String)} */
    public String getPiperName() { return piperName; }

    public String getLanguage() { return language; }

    public String getGender() { return gender; }

    public String getQuality() { return quality; }

    @Override
    public String toString() { return piperName; }
}
