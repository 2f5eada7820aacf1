package torvito.database;

import com.orm.SugarRecord;
import com.orm.dsl.Unique;

/**
 * One row per cookie name. value holds the java.net.HttpCookie as Gson JSON, as Http writes it.
 */
public class CookiesTable extends SugarRecord {

    @Unique
    private String name;

    private String value;

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
