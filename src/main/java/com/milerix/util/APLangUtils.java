/*
 * Returns short built-in UI texts in the device's language, falling back to English. The tables
 * are static maps filled by the private constructor, which runs once when the nested holder class
 * first loads. getString is an instance method, so reaching it through getInstance ensures the
 * tables are filled before any lookup. It picks a table by TextKey, then looks up the locale's
 * language code in it.
 */
package com.milerix.util;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class APLangUtils {

    /**
     * Each map goes from a language code to its text; only the crash table has entries beyond
     * French and English.
     */
    private static final HashMap<String, String> TEXT_CRASH_STRINGS      = new HashMap<>();
    private static final HashMap<String, String> TEXT_CLOSE_STRINGS      = new HashMap<>();
    private static final HashMap<String, String> TEXT_CANCEL_STRINGS     = new HashMap<>();
    private static final HashMap<String, String> TEXT_OPEN_LINK_STRINGS  = new HashMap<>();
    private static final HashMap<String, String> TEXT_DOWNLOADING_STRINGS  = new HashMap<>();

    private static final String DEFAULT_LANGUAGE = "en";

    /**
     * Private so that only LangHolder creates the instance that fills the shared static maps.
     */
    private APLangUtils() {
        TEXT_CRASH_STRINGS.put("fr", "Votre application a rencontré un problème, et se fermera automatiquement dans quelques secondes.");
        TEXT_CRASH_STRINGS.put("en", "Your application has encountered a problem and will be closed automatically in few seconds.");
        TEXT_CRASH_STRINGS.put("de", "Ihre Anwendung hat ein Problem erkannt und werden in einigen Sekunden automatisch geschlossen.");
        TEXT_CRASH_STRINGS.put("es", "Su aplicación ha detectado un problema y será cerrado automáticamente en pocos segundos.");
        TEXT_CRASH_STRINGS.put("it", "L'applicazione ha riscontrato un problema e verrà chiuso automaticamente in pochi secondi.");

        TEXT_CLOSE_STRINGS.put("fr", "Fermer");
        TEXT_CLOSE_STRINGS.put("en", "Close");

        TEXT_CANCEL_STRINGS.put("fr", "Annuler");
        TEXT_CANCEL_STRINGS.put("en", "Cancel");

        TEXT_OPEN_LINK_STRINGS.put("fr", "Ouvrir le lien");
        TEXT_OPEN_LINK_STRINGS.put("en", "Open link");

        TEXT_DOWNLOADING_STRINGS.put("fr", "Téléchargement en cours...");
        TEXT_DOWNLOADING_STRINGS.put("en", "Download in progress...");
    }

    public enum TextKey {
        CRASH,
        CLOSE,
        CANCEL,
        DOWNLOADING,
        OPEN_LINK
    }

    /**
     * The JVM loads LangHolder lazily and thread-safely on first access to instance, so the
     * constructor runs exactly once.
     */
    private static class LangHolder {
        private final static APLangUtils instance = new APLangUtils();
    }

    public static APLangUtils getInstance() {
        return LangHolder.instance;
    }

    public String getString(Context context, TextKey key) {

        Map<String, String> strings = null;

        switch (key) {
            case CRASH:
                strings = TEXT_CRASH_STRINGS;
                break;
            case CLOSE:
                strings = TEXT_CLOSE_STRINGS;
                break;
            case OPEN_LINK:
                strings = TEXT_OPEN_LINK_STRINGS;
                break;
            case CANCEL:
                strings = TEXT_CANCEL_STRINGS;
                break;
            case DOWNLOADING:
                strings = TEXT_DOWNLOADING_STRINGS;
                break;
            // Reached only by a key with no table; every current TextKey constant has one.
            default:
                return null;
        }

        // Only the language part of the locale is used, so French locales for Canada and France
        // both match "fr".
        String lang = context.getResources().getConfiguration().locale.getLanguage();

        // Example: a German device asking for CLOSE finds no "de" entry and gets "Close", while
        // CRASH returns the German text.
        if (strings.containsKey(lang))
            return strings.get(lang);

        return strings.get(DEFAULT_LANGUAGE);

    }

}
