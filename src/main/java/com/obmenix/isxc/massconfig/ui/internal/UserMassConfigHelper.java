package com.obmenix.isxc.massconfig.ui.internal;

import com.obmenix.isxc.massconfig.ui.Messages;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * The helper class to help the user mass config to work with Strings. One
 * example is mapping of language strings to mnemonics.
 */
public class UserMassConfigHelper {

    /**
     * These values are the keys stored in the maps, not display text. Changing one changes what
     * every getXxxKey call returns for the matching display string.
     */
    public static final String ADMIN = "Administrator";
    public static final String DEVICE = "Device";
    public static final String READ_ONLY = "Read-Only";
    public static final String NETWORK = "Network-Only";

    /**
     * These are key values and not java.text patterns. In SimpleDateFormat, "mm" would mean
     * minutes.
     */
    public static final String DF1 = "mm/dd/yyyy";
    public static final String DF2 = "dd.mm.yyyy";
    public static final String DF3 = "mm-dd-yy";
    public static final String DF4 = "dd-mmm-yy";
    public static final String DF5 = "yyyy-mm-dd";

    /**
     * The mixed casing of these codes is taken as is. The reverse lookups only match these exact
     * strings.
     */
    public static final String ENGLISH = "enUS";
    public static final String CHINESE = "zhCn";
    public static final String FRENCH = "frFr";
    public static final String GERMAN = "deDe";
    public static final String ITALIAN = "itIt";
    public static final String JAPANESE = "jaJa";
    public static final String KOREAN =  "koKo";
    public static final String PORTUGUESE = "ptBr";
    public static final String RUSSIAN = "ruRu";
    public static final String SPANISH = "esEs";
    public static final String FINNISH = "fiFi";
    public static final String NORWEGIAN = "noNo";
    public static final String SWEDISH = "svSv";
    public static final String DANISH = "daDa";
    public static final String DUTCH = "nlNl";
    public static final String GREEK = "grEl";
    public static final String TURKISH = "trTr";
    public static final String POLISH = "plPl";
    public static final String INDONESIAN = "idId";
    public static final String THAI = "thTh";

    public static final String UNITS_US = "us";
    public static final String UNITS_METRIC = "metric";

    public static final String LOG_CSV = "csv";
    public static final String LOG_TAB = "tab";

    public static final String ENABLED = "enable";
    public static final String DISABLED = "disable";

    private Map<String, String> langToLangKeyMap;
    private Map<String, String> dateFormatDisplayToKeyMap;
    private Map<String, String> roleDisplayNameToRoleMap;
    private Map<String, String> unitsDisplayToKeyMap;
    private Map<String, String> logTypeToKeyMap;
    private Map<String, String> enablementToKeyMap;

    /**
     * Constructor.
     */
    public UserMassConfigHelper() {

        // Each map is keyed by a localized Messages string, so lookups only work with text taken
        // from the same Messages values. If two Messages strings are equal, the later put replaces
        // the earlier entry and one option disappears.
        setupLanguages();
        setupDateFormats();
        setupRoles();
        setupUnits();
        setupLogFormat();
        setupEnablement();
    }

    /**
     * Gets the supported Languages.
     * @return supported languages.
     */
    public Collection<String> getSupportedLanguages() {
        // This is the live key set of a HashMap, so iteration order is unspecified and removing
        // from it changes this helper's mapping. Callers that need a stable order must sort it
        // themselves.
        return langToLangKeyMap.keySet();
    }

    /**
     * gets the language key from the supported languages.
     *
     * @param displayLanguage
     * @return language key string.
     */
    public String getLangKey(final String displayLanguage) {
        // Returns null for any string not shown by this helper. Matching is exact and
        // case-sensitive against the current Messages text.
        return langToLangKeyMap.get(displayLanguage);
    }

    /**
     * Gets the Supported Roles.
     * @return supported roles.
     */
    public Collection<String> getSupportedRoles() {
        return roleDisplayNameToRoleMap.keySet();
    }

    /**
     * Gets the role key from the supported role names.
     *
     * @param displayRole
     * @return role key.
     */
    public String getRoleKey(final String displayRole) {
        return roleDisplayNameToRoleMap.get(displayRole);
    }

    /**
     * Gets the Supported Date formats.
     * @return supported  date formats.
     */
    public Collection<String> getSupportedDateFormats() {
        return dateFormatDisplayToKeyMap.keySet();
    }

    /**
     * Gets the date formats key from the supported date formats.
     *
     * @param displayDateFormat
     * @return date format key.
     */
    public String getDateFormatKey(final String displayDateFormat) {
        return dateFormatDisplayToKeyMap.get(displayDateFormat);
    }

    /**
     * Gets the supported Units.
     *
     * @return supported units.
     */
    public Collection<String> getSupportedUnits() {
        return unitsDisplayToKeyMap.keySet();
    }

    /**
     * Gets the units key from the supported units.
     *
     * @param displayUnits
     * @return units key.
     */
    public String getUnitsKey(final String displayUnits) {
        return unitsDisplayToKeyMap.get(displayUnits);
    }

    /**
     * Gets the Supported logfiles.
     * @return supported log files.
     */
    public Collection<String> getSupportedLogTypes() {
        return logTypeToKeyMap.keySet();
    }

    /**
     * Gets the Log key from the Supported logfiles.
     * @param displayLogType
     * @return log key;
     */
    public String getLogKey(final String displayLogType) {
        return logTypeToKeyMap.get(displayLogType);
    }

    /**
     * Gets the supported enablements.
     * @return supported enablements.
     */
    public Collection<String> getSupportedEnablements() {
        return enablementToKeyMap.keySet();
    }

    /**
     * gets the enablement keys from enablements.
     * @param displayEnablement
     * @return enablement key.
     */
    public String getEnablementKey(final String displayEnablement) {
        return enablementToKeyMap.get(displayEnablement);
    }

    /**
     * Setup user role mappings.
     */
    private void setupRoles() {
        // Setup roles
        roleDisplayNameToRoleMap = new HashMap<String, String>();
        roleDisplayNameToRoleMap.put(Messages.roleAdmin, ADMIN);
        roleDisplayNameToRoleMap.put(Messages.roleDevice, DEVICE);
        roleDisplayNameToRoleMap.put(Messages.roleReadOnly, READ_ONLY);
        roleDisplayNameToRoleMap.put(Messages.roleNetworkOnly, NETWORK);
    }

    /**
     * Setup date format mappings.
     */
    private void setupDateFormats() {
        // Setup date formats
        dateFormatDisplayToKeyMap = new HashMap<String, String>();
        dateFormatDisplayToKeyMap.put(Messages.dateFormat1, DF1);
        dateFormatDisplayToKeyMap.put(Messages.dateFormat2, DF2);
        dateFormatDisplayToKeyMap.put(Messages.dateFormat3, DF3);
        dateFormatDisplayToKeyMap.put(Messages.dateFormat4, DF4);
        dateFormatDisplayToKeyMap.put(Messages.dateFormat5, DF5);
    }

    /**
     * Setup language mappings.
     */
    private void setupLanguages() {
        // Setup languages
        langToLangKeyMap = new HashMap<String, String>();
        langToLangKeyMap.put(Messages.english, ENGLISH);
        langToLangKeyMap.put(Messages.chinese, CHINESE);
        langToLangKeyMap.put(Messages.french, FRENCH);
        langToLangKeyMap.put(Messages.german, GERMAN);
        langToLangKeyMap.put(Messages.italian, ITALIAN);
        langToLangKeyMap.put(Messages.japanese, JAPANESE);
        langToLangKeyMap.put(Messages.korean, KOREAN);
        langToLangKeyMap.put(Messages.portuguese, PORTUGUESE);
        langToLangKeyMap.put(Messages.russian, RUSSIAN);
        langToLangKeyMap.put(Messages.spanish, SPANISH);
        langToLangKeyMap.put(Messages.finnish, FINNISH);
        langToLangKeyMap.put(Messages.norwegian, NORWEGIAN);
        langToLangKeyMap.put(Messages.swedish, SWEDISH);
        langToLangKeyMap.put(Messages.danish, DANISH);
        langToLangKeyMap.put(Messages.dutch, DUTCH);
        langToLangKeyMap.put(Messages.greek, GREEK);
        langToLangKeyMap.put(Messages.turkish, TURKISH);
        langToLangKeyMap.put(Messages.polish, POLISH);
        langToLangKeyMap.put(Messages.indonesian, INDONESIAN);
        langToLangKeyMap.put(Messages.thai, THAI);
    }

    /**
     * Setup units of measurement mappings.
     */
    private void setupUnits() {
        // Setup units
        unitsDisplayToKeyMap = new HashMap<String, String>();
        unitsDisplayToKeyMap.put(Messages.unitsStandard, UNITS_US);
        unitsDisplayToKeyMap.put(Messages.unitsMetric, UNITS_METRIC);
    }

    /**
     * Setup log format mappings.
     */
    private void setupLogFormat() {
        // Setup log formats
        logTypeToKeyMap = new HashMap<String, String>();
        logTypeToKeyMap.put(Messages.logExportCSV, LOG_CSV);
        logTypeToKeyMap.put(Messages.logExportTab, LOG_TAB);
    }

    /**
     * Setup enablement mapping.
     */
    private void setupEnablement() {
        // Setup enablements
        enablementToKeyMap = new HashMap<String, String>();
        enablementToKeyMap.put(Messages.enable, ENABLED);
        enablementToKeyMap.put(Messages.disable, DISABLED);
    }

    /**
     * Get the language display string given a language value.
     *
     * @param value the value
     * @return the language display string associated with the provided value
     */
    public String getLangDisplayString(final String value) {
        // This is the reverse of getLangKey. For example, "deDe" returns whatever display string
        // Messages.german holds. The same pattern applies to the other display-string getters
        // below.
        return getKeyFromValue(langToLangKeyMap, value);
    }

    /**
     * Get the date format display string given a date format value.
     *
     * @param value the value
     * @return the date format display string associated with the provided value
     */
    public String getDateDisplayString(final String value) {
        return getKeyFromValue(dateFormatDisplayToKeyMap, value);
    }

    /**
     * Get the role display string given a role value.
     *
     * @param value the value
     * @return the role display string associated with the provided value
     */
    public String getRoleDisplayString(final String value) {
        return getKeyFromValue(roleDisplayNameToRoleMap, value);
    }

    /**
     * Get the units display string given a units value.
     *
     * @param value the value
     * @return the units display string associated with the provided value
     */
    public String getUnitsDisplayString(final String value) {
        return getKeyFromValue(unitsDisplayToKeyMap, value);
    }

    /**
     * Get the log export display string given a log export value.
     *
     * @param value the value
     * @return the log export display string associated with the provided value
     */
    public String getLogDisplayString(final String value) {
        return getKeyFromValue(logTypeToKeyMap, value);
    }

    /**
     * Get the enablement display string given the enabled value.
     *
     * @param value the value
     * @return the enablement display string associated with the provided value
     */
    public String getEnablementDisplayString(final String value) {
        return getKeyFromValue(enablementToKeyMap, value);
    }

    /**
     * Get the key associated with the given value.
     *
     * @param map the map used as a source for key/value pairs
     * @param value to find the key for
     * @return the key, null if does not exist
     */
    public String getKeyFromValue(final Map<String, String> map,
            final String value) {
        // Scans every entry instead of looking up by key, so the cost grows with the map size. A
        // value that no display string maps to yields null.
        String returnValue = null;
        // Find the value in the map
        for (String key : map.keySet()) {
            // A null value in the map would throw here, since equals is called on it. Every map
            // built in this class holds only non-null constant values. If two display strings
            // shared one value, the last one met in HashMap order would win, and that order is
            // unspecified.
            if (map.get(key).equals(value)) {
                // The loop does not break on a match, so a later match overwrites an earlier one.
                returnValue = key;
            }
        }
        // null if the value was not found
        return returnValue;
    }
}
