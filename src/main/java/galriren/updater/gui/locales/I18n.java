/*
 * Static translation entry point: one shared default manager answers key-only lookups, while a
 * language-keyed map of managers serves per-language lookups and falls back to the "en_us" entry.
 */
package galriren.updater.gui.locales;

import java.util.concurrent.ConcurrentHashMap;

public class I18n {

   public static LocalizationManager manager = null;

   /**
    * Requires manager to be assigned before the first call.
    */
   public static String translate(String key){
      return manager.translate(key);
   }
   static ConcurrentHashMap<String, LocalizationManager> lang_map = new ConcurrentHashMap<>();

   public static String translate(String lang, String key){
      LocalizationManager manager = lang_map.get(lang);
      if(manager == null)
         manager = lang_map.get("en_us");
      return manager.translate(key);

    }
   public static boolean hasLang(String lang){
      // ConcurrentHashMap rejects null keys, so null is answered here rather than passed to
      // containsKey.
      if(lang == null)
         return false;
      return lang_map.containsKey(lang);
   }
}
