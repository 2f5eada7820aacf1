/*
 * Sugar ORM record that keeps a JSON payload and an int timestamp for each install step, keyed by
 * a unique string id.
 */
package torvito.database;

import com.orm.SugarRecord;
import com.orm.dsl.Unique;

public class InstallStepTable extends SugarRecord {
    /**
     * This is a unique column, so no two rows can hold the same id and each id names a single step
     * record.
     */
    @Unique
    private String uniqueId;

    private String json;
    private int timeStamp;

    public InstallStepTable(String uniqueId, String json, int timeStamp) {
        this.uniqueId = uniqueId;
        this.json = json;
        this.timeStamp = timeStamp;
    }

    public String getJson() {
        return json;
    }

    public int getTimeStamp() {
        return timeStamp;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public void setTimeStamp(int timeStamp) {
        this.timeStamp = timeStamp;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    /**
     * Sugar ORM uses this no-argument constructor to build instances when it loads rows.
     */
    public InstallStepTable() {
    }
}
