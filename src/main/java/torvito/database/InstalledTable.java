/*
 * Sugar ORM record for an installed entry, holding a unique aid, an appid, an int status, a JSON
 * payload and a long timestamp. Rows come from the full constructor, or from the no-argument one
 * followed by the setters.
 */
package torvito.database;

import com.orm.SugarRecord;
import com.orm.dsl.Unique;

public class InstalledTable extends SugarRecord {

    /**
     * Only aid is unique, so the same appid may appear in several rows.
     */
    @Unique
    private String aid;

    private String appid;
    private int status;
    private String json;
    /**
     * This is a long, unlike the int timestamps in the other tables here.
     */
    private long timestamp;

    /**
     * Sugar ORM needs this empty constructor to create instances when it reads rows back.
     */
    public InstalledTable() {
    }

    public String getAid() {
        return aid;
    }

    public String getAppid() {
        return appid;
    }

    public String getJson() {
        return json;
    }

    public int getStatus() {
        return status;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setAid(String aid) {
        this.aid = aid;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public InstalledTable(String aid, String appid, int status, String json, long timestamp) {
        this.aid = aid;
        this.appid = appid;
        this.status = status;
        this.json = json;
        this.timestamp = timestamp;
    }
}
