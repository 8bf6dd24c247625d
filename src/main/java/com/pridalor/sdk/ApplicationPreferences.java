/*
 * Stores the SDK's settings as name/value rows through DatabaseManager, one row per setting name,
 * so each setter overwrites the previous value. Each getter reads its row back and returns null
 * when the row is absent. The application mode is stored as its enum name and read back through
 * valueOf. DatabaseManager.initialize must already have run with PreferenceDAO among its classes,
 * since every access goes through its instance.
 */
package com.pridalor.sdk;

import com.pridalor.sdk.db.DatabaseManager;
import com.pridalor.sdk.db.Persistable;
import com.pridalor.sdk.model.ApplicationMode;

/** The SDK's settings, kept as rows of PreferenceDAO so that they outlive the app. */
public class ApplicationPreferences {

    private static final String SESSION_TOKEN = "sessionToken";
    private static final String APPLICATION_MODE = "applicationMode";
    private static final String STATS = "stats";
    private static final String CDN_PATH = "cdnPath";

    private static ApplicationPreferences instance;

    /**
     * DatabaseManager keys the table on the first field that getFields returns. With name as that
     * key, set replaces a setting's earlier row instead of adding another.
     */
    public static class PreferenceDAO implements Persistable {
        public String name;
        public String value;
    }

    public static ApplicationPreferences getInstance() {
        if (instance == null) {
            instance = new ApplicationPreferences();
        }
        return instance;
    }

    private String get(String name) {
        PreferenceDAO row = DatabaseManager.getInstance().find(PreferenceDAO.class, name);
        return row == null ? null : row.value;
    }

    /**
     * A null value is written as a null column, and get then returns null just as for a missing
     * setting; resetStats relies on this.
     */
    private void set(String name, String value) {
        PreferenceDAO row = new PreferenceDAO();
        row.name = name;
        row.value = value;
        DatabaseManager.getInstance().save(row);
    }

    public String getSessionToken() {
        return get(SESSION_TOKEN);
    }

    public void setSessionToken(String sessionToken) {
        set(SESSION_TOKEN, sessionToken);
    }

    public ApplicationMode getApplicationMode() {
        String mode = get(APPLICATION_MODE);
        // A stored name that is not an ApplicationMode constant makes valueOf throw
        // IllegalArgumentException.
        return mode == null ? null : ApplicationMode.valueOf(mode);
    }

    public void setApplicationMode(ApplicationMode applicationMode) {
        set(APPLICATION_MODE, applicationMode.name());
    }

    public String getStats() {
        return get(STATS);
    }

    public void setStats(String stats) {
        set(STATS, stats);
    }

    public String getCDNPath() {
        return get(CDN_PATH);
    }

    public void setCDNPath(String cdnPath) {
        set(CDN_PATH, cdnPath);
    }
}
