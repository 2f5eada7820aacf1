/*
 * Carries one suggestion for the floating search view. The title is the text the view shows, while
 * an id, a JSON string and a history flag ride along. The Parcelable code lets the suggestion be
 * flattened into a Parcel and rebuilt.
 */
package moo.locker.backend.model;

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
        // Fields go out as long, string, string, byte, and the Parcel constructor must read them
        // back in exactly this order. The Long id is unboxed here, so it must not be null when the
        // suggestion is parceled.
        dest.writeLong(id);
        dest.writeString(title);
        dest.writeString(json);
        dest.writeByte((byte) (isHistory ? 1 : 0));
    }

    public AppSuggestion(Parcel in){
        id = in.readLong();
        title = in.readString();
        json = in.readString();
        isHistory = in.readByte() != 0;
    }

    public static final Parcelable.Creator<AppSuggestion> CREATOR
            = new Parcelable.Creator<AppSuggestion>() {
        public AppSuggestion createFromParcel(Parcel in) {
            return new AppSuggestion(in);
        }

        public AppSuggestion[] newArray(int size) {
            return new AppSuggestion[size];
        }
    };

}
