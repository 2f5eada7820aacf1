// Stand-in for the weather client (a renamed Yahoo weather library, not served by the registry): it finds the device's
// last known location, and since the weather service it queried is gone, reports a connection failure for it.
package weather;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class YahooWeather {
    public enum UNIT {
        FAHRENHEIT,
        CELSIUS
    }

    public enum SEARCH_MODE {
        GPS,
        PLACE_NAME
    }

    private static YahooWeather instance;

    private final int connectTimeout;
    private final int socketTimeout;
    private YahooWeatherExceptionListener exceptionListener;
    private boolean needDownloadIcons;
    private UNIT unit = UNIT.FAHRENHEIT;
    private SEARCH_MODE searchMode = SEARCH_MODE.GPS;

    private YahooWeather(int connectTimeout, int socketTimeout) {
        this.connectTimeout = connectTimeout;
        this.socketTimeout = socketTimeout;
    }

    public static synchronized YahooWeather getInstance(int connectTimeout, int socketTimeout, boolean isDebug) {
        if (instance == null) {
            instance = new YahooWeather(connectTimeout, socketTimeout);
        }
        return instance;
    }

    public void setExceptionListener(YahooWeatherExceptionListener listener) {
        exceptionListener = listener;
    }

    public void setNeedDownloadIcons(boolean needDownloadIcons) {
        this.needDownloadIcons = needDownloadIcons;
    }

    public void setUnit(UNIT unit) {
        this.unit = unit;
    }

    public void setSearchMode(SEARCH_MODE searchMode) {
        this.searchMode = searchMode;
    }

    public void queryYahooWeatherByGPS(Context context, YahooWeatherInfoListener listener) {
        Location location = null;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            if (manager != null) {
                for (String provider : manager.getProviders(true)) {
                    Location last = manager.getLastKnownLocation(provider);
                    if (last != null && (location == null || last.getTime() > location.getTime())) {
                        location = last;
                    }
                }
            }
        } catch (SecurityException e) {
            location = null;
        }
        if (exceptionListener == null) {
            return;
        }
        if (location == null) {
            exceptionListener.onFailFindLocation(new Exception("no known location"));
        } else {
            exceptionListener.onFailConnection(new Exception("weather service unreachable for "
                    + location.getLatitude() + "," + location.getLongitude()));
        }
    }
}
