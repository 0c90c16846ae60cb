/*
 * Holds one language's key-to-text table, built once in the constructor, and answers lookups from
 * it; the Russian and English tables define the same eight keys.
 */
package galriren.updater.gui.locales;

import java.util.HashMap;
import java.util.Map;

public class LocalizationManager {
    public static String PATH = "localization/";
    private Map<String, String> translations;
    private final String localizationPath;

    public LocalizationManager(String language) {
        this.translations = new HashMap<>();
        this.localizationPath = language;
        // Must run after translations is created, since loading writes into that map.
        loadTranslations();
    }

    private void loadTranslations() {
        // Only the exact code "ru_ru" selects Russian; any other code, such as "en_us" or "RU_RU",
        // gets English, and a null language fails here.
        if (localizationPath.equals("ru_ru")) {
            translations.put("updater.foundupdate", "Найдено обновление");
            translations.put("updater.cantcheckupdate", "Не удалось проверить обновления");
            translations.put("updater.cantinstall", "Не удалось установить обновление");
            // Ends with a space, like the extracting and integrity texts, so text concatenated
            // after it stays separated.
            translations.put("updater.down", "Загрузка ");
            translations.put("updater.unzip", "Извлечение ");
            translations.put("updater.int", "Проверка целостности ");
            translations.put("updater.corrupted", "Файлы повреждены");
            translations.put("updater.deleting", "Удаление старых файлов");


        } else {
            translations.put("updater.foundupdate", "Found Update");
            translations.put("updater.cantcheckupdate", "Failed to check for updates");
            translations.put("updater.cantinstall", "Failed to install update");
            translations.put("updater.down", "Downloading ");
            translations.put("updater.unzip", "Extracting ");
            translations.put("updater.int", "Integrity check ");
            translations.put("updater.corrupted", "Files corrupted");
            translations.put("updater.deleting", "Deleting old files");

        }
    }
    public String translate(String key){
        // Unknown keys come back unchanged, e.g. "updater.x" returns "updater.x", so callers never
        // receive null.
        return translations.getOrDefault(key, key);
    }



}
