/*
 * Sugar ORM record that pairs a device id with an int mid; both columns are unique, so neither
 * value can repeat across rows.
 */
package torvito.database;

import com.orm.SugarRecord;
import com.orm.dsl.Unique;

public class MemberTable extends SugarRecord {

    @Unique
    private String deviceId;

    @Unique
    private int mid;

    public String getDeviceId() {
        return deviceId;
    }

    public int getMid() {
        return mid;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setMid(int mid) {
        this.mid = mid;
    }
}
