/*
 * Sugar ORM record that caches a profile as a JSON string with an int timestamp.
 */
package torvito.database;

import com.orm.SugarRecord;
import com.orm.dsl.Unique;

public class ProfileTable extends SugarRecord {

    private String json;
    private int timestamp;

    /**
     * This is a unique column, so at most one profile row exists for each uid.
     */
    @Unique
    private int uid;

    public String getJson() {
        return json;
    }

    public int getTimestamp() {
        return timestamp;
    }

    public int getUid() {
        return uid;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }


}
