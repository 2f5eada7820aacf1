package moo.locker.database;

/**
 * Row of history_table: a search suggestion the user opened. The DAO always binds the title, and
 * its column is NOT NULL, so title must be set before saving.
 */
public class HistoryTable {

    private Long id;

    private String title;

    private String json;

    private String type;

    private boolean isHistory;

    private String packageId;

    private Long timestamp;

    public HistoryTable(Long id, String title, String json, String type, boolean isHistory, String packageId, Long timestamp) {
        this.id = id;
        this.title = title;
        this.json = json;
        this.type = type;
        this.isHistory = isHistory;
        this.packageId = packageId;
        this.timestamp = timestamp;
    }

    public HistoryTable() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getJson() {
        return this.json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean getIsHistory() {
        return this.isHistory;
    }

    public void setIsHistory(boolean isHistory) {
        this.isHistory = isHistory;
    }

    public String getPackageId() {
        return this.packageId;
    }

    public void setPackageId(String packageId) {
        this.packageId = packageId;
    }

    public Long getTimestamp() {
        return this.timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public void setHistory(boolean isHistory) {
        this.isHistory = isHistory;
    }
}
