// Stand-in for the weather client's failure listener (a renamed Yahoo weather library, not served by the registry).
package weather;

public interface YahooWeatherExceptionListener {
    void onFailConnection(Exception e);

    void onFailParsing(Exception e);

    void onFailFindLocation(Exception e);
}
