/*
 * Plain holder for one row of shared_table: three boolean flags, an int lockscreenSecurityType, a
 * pinPassword string and the Long id key. SharedTableDao fills it from a cursor or through the
 * setters, and reads the getters when binding insert and update statements.
 */
package moo.locker.database;

public class SharedTable {

    /**
     * Null until the row is inserted, when SharedTableDao sets it from the new row id.
     */
    private Long id;

    private boolean fbShowSwipeDialog;

    private boolean showTorvitoTutorial;

    private boolean showFbTutorial;

    /**
     * A primitive int, so never null; the no-argument constructor leaves it at 0 and the three
     * flags at false, and those values are stored as they are.
     */
    private int lockscreenSecurityType;

    /**
     * The only field besides id that may be null; null is stored as SQL NULL in pin_password.
     */
    private String pinPassword;

    public SharedTable(Long id, boolean fbShowSwipeDialog,
            boolean showTorvitoTutorial, boolean showFbTutorial,
            int lockscreenSecurityType, String pinPassword) {
        this.id = id;
        this.fbShowSwipeDialog = fbShowSwipeDialog;
        this.showTorvitoTutorial = showTorvitoTutorial;
        this.showFbTutorial = showFbTutorial;
        this.lockscreenSecurityType = lockscreenSecurityType;
        this.pinPassword = pinPassword;
    }

    public SharedTable() {
    }

    public boolean getFbShowSwipeDialog() {
        return this.fbShowSwipeDialog;
    }

    public Long getId() {
        return this.id;
    }

    public int getLockscreenSecurityType() {
        return this.lockscreenSecurityType;
    }

    public String getPinPassword() {
        return this.pinPassword;
    }

    public boolean getShowTorvitoTutorial() {
        return this.showTorvitoTutorial;
    }

    public boolean getShowFbTutorial() {
        return this.showFbTutorial;
    }

    public void setFbShowSwipeDialog(boolean fbShowSwipeDialog) {
        this.fbShowSwipeDialog = fbShowSwipeDialog;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setLockscreenSecurityType(int lockscreenSecurityType) {
        this.lockscreenSecurityType = lockscreenSecurityType;
    }

    public void setPinPassword(String pinPassword) {
        this.pinPassword = pinPassword;
    }

    public void setShowTorvitoTutorial(boolean showTorvitoTutorial) {
        this.showTorvitoTutorial = showTorvitoTutorial;
    }

    public void setShowFbTutorial(boolean showFbTutorial) {
        this.showFbTutorial = showFbTutorial;
    }

}
