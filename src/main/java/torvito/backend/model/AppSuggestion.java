/*
 * Search suggestion entry for the floating search view: getBody supplies the shown title, while
 * id, raw json and a history flag travel with it for the caller. It is Parcelable, writing and
 * reading its four fields in one fixed order.
 */
package torvito.backend.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;

public class AppSuggestion implements SearchSuggestion {
    private Long id;
    private String title;
    private String json;
    private boolean isHistory;

    public AppSuggestion(Long id, String title, String json, boolean isHistory) {
        this.id = id;
        this.title = title;
        this.json = json;
        this.isHistory = isHistory;
    }

    @Override
    public String getBody() {
        return title;
    }

    public Long getId() {
        return id;
    }

    public String getJson() {
        return json;
    }

    public boolean isHistory() {
        return isHistory;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // id must be non-null here, since writeLong unboxes it; the field order must match the
        // Parcel constructor below.
        dest.writeLong(this.id);
        dest.writeString(this.title);
        dest.writeString(this.json);
        dest.writeByte((byte) (this.isHistory ? 1 : 0));
    }

    /**
     * Reads fields in the same order writeToParcel wrote them: id, title, json, then the history
     * byte, where any nonzero value means true.
     */
    public AppSuggestion(Parcel in) {
        this.id = in.readLong();
        this.title = in.readString();
        this.json = in.readString();
        this.isHistory = in.readByte() != 0;
    }

    /**
     * CREATOR is the static field Android looks up to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<AppSuggestion> CREATOR = new Parcelable.Creator<AppSuggestion>() {
        @Override
        public AppSuggestion createFromParcel(Parcel source) {
            return new AppSuggestion(source);
        }

        @Override
        public AppSuggestion[] newArray(int size) {
            return new AppSuggestion[size];
        }
    };
}
