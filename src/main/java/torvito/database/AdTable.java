/*
 * Stores ad data as a JSON string with an int timestamp, one row per record, through Sugar ORM.
 */
package torvito.database;

import com.orm.SugarRecord;

public class AdTable extends SugarRecord {

    private String json;
    private int timestamp;

    public String getJson() {
        return json;
    }

    public int getTimestamp() {
        return timestamp;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }
}
