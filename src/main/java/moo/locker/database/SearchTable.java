/*
 * Plain holder for one row of search_table: SearchTableDao builds it from cursor columns through
 * the six-argument constructor or the setters, and reads the getters when binding statements. The
 * names isHistory, getIsHistory, setHistory and setIsHistory all read or write the same single
 * field.
 */
package moo.locker.database;

public class SearchTable {

    /**
     * Null until the row is inserted; SearchTableDao then sets it to the new row id, and hasKey
     * treats null as not yet stored.
     */
    private Long id;

    private String title;

    private String json;

    private String type;

    private boolean isHistory;

    private Long timestamp;

    public SearchTable(Long id, String title, String json,
            String type, boolean isHistory, Long timestamp) {
        this.id = id;
        this.title = title;
        this.json = json;
        this.type = type;
        this.isHistory = isHistory;
        this.timestamp = timestamp;
    }

    public SearchTable() {
    }

    public Long getId() {
        return this.id;
    }

    public boolean getIsHistory() {
        return this.isHistory;
    }

    public String getJson() {
        return this.json;
    }

    public Long getTimestamp() {
        return this.timestamp;
    }

    public String getTitle() {
        return this.title;
    }

    public String getType() {
        return this.type;
    }

    public boolean isHistory() {
        return this.isHistory;
    }

    public void setHistory(boolean isHistory) {
        this.isHistory = isHistory;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setIsHistory(boolean isHistory) {
        this.isHistory = isHistory;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(String type) {
        this.type = type;
    }

}
