package moo.locker.database;

/**
 * Row of lockscreen_table: one sibling app's lock screen, whether it is on (active), whether it is
 * the one shown next (display), and its priority.
 */
public class LockscreenTable {

    private Long id;

    private String packageId;

    private boolean active;

    private boolean display;

    private int priority;

    public LockscreenTable(Long id, String packageId, boolean active, boolean display, int priority) {
        this.id = id;
        this.packageId = packageId;
        this.active = active;
        this.display = display;
        this.priority = priority;
    }

    public LockscreenTable() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getPackageId() {
        return this.packageId;
    }

    public void setPackageId(String packageId) {
        this.packageId = packageId;
    }

    public boolean getActive() {
        return this.active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean getDisplay() {
        return this.display;
    }

    public void setDisplay(boolean display) {
        this.display = display;
    }

    public int getPriority() {
        return this.priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}
