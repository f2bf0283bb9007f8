/*
 * Contract for recording the app version, its int change type, and the end of the first run.
 */
package sk.telvotec.base.utils.managers.app_version;

public interface AppVersionManager {
    void updateLastStoredAppVersion();
    int getAppVersionChangeType();
    void setFirstRunEnded();
}
