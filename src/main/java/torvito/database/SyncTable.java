/*
 * Sugar ORM record that tracks one ad and app pair through a status lifecycle, with its JSON
 * payload, a timestamp and a separate opened timestamp. The status is stored as one of the int
 * constants below, and getStatusDescription turns a code back into its upper-case label.
 */
package torvito.database;

import com.orm.SugarRecord;
import com.orm.dsl.Unique;

public class SyncTable extends SugarRecord {


    /**
     * These codes run from 1 to 7 and are stored in the status column; none of them is 0, which is
     * what an unset int field holds.
     */
    public static final int STATUS_CLICKED = 1;
    public static final int STATUS_INSTALLED = 2;
    public static final int STATUS_REMOVED = 3;
    public static final int STATUS_PENDING = 4;
    public static final int STATUS_OPENED = 5;
    public static final int STATUS_COMPLETED = 6;
    public static final int STATUS_SKIPPED = 7;

    /**
     * adId and appId each have their own unique constraint, so each value must be unique by itself
     * and not only as a pair.
     */
    @Unique
    private String adId;

    @Unique
    private String appId;

    private String json;
    private int openedTimestamp;
    private int status;

    private int timestamp;

    public String getAdId() {
        return adId;
    }

    public String getAppId() {
        return appId;
    }

    public String getJson() {
        return json;
    }

    public int getOpenedTimestamp() {
        return openedTimestamp;
    }

    public int getStatus() {
        return status;
    }

    public int getTimestamp() {
        return timestamp;
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public void setOpenedTimestamp(int openedTimestamp) {
        this.openedTimestamp = openedTimestamp;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    public static String getStatusDescription(int statusCode) {
        switch (statusCode) {
            case STATUS_CLICKED:
                return "CLICKED";
            case STATUS_COMPLETED:
                return "COMPLETED";
            case STATUS_INSTALLED:
                return "INSTALLED";
            case STATUS_OPENED:
                return "OPENED";
            case STATUS_PENDING:
                return "PENDING";
            case STATUS_REMOVED:
                return "REMOVED";
            case STATUS_SKIPPED:
                return "SKIPPED";

            // Any code outside 1 to 7, including the default 0, returns an empty string instead of
            // null or an exception.
            default:return "";
        }
    }
}
