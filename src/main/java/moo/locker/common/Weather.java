/*
 * Fetches current weather for the device's GPS location in Celsius as soon as a Weather is built.
 * On success it stores the result as JSON with a timestamp in the default shared preferences, then
 * passes the result and a custom icon id to the listener. Failures from the weather library are
 * only logged, and the listener never hears of them. Calling destroy makes later results be
 * dropped.
 */
package moo.locker.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import moo.locker.core.App;
import moo.locker.core.Logger;
import moo.locker.util.Utils;

import weather.YahooWeather;
import weather.WeatherInfo;
import weather.YahooWeatherExceptionListener;
import weather.YahooWeatherInfoListener;

public class Weather implements YahooWeatherInfoListener, YahooWeatherExceptionListener {

	public interface Listener {
		void onWeatherComplete(WeatherInfo weatherInfo, String customImage);
	}

	private static final String PREF_WEATHER_RESPONSE = "weather_response";
	private static final String PREF_WEATHER_TIMESTAMP = "weather_timestamp";

	private YahooWeather mYahooWeather;

	private Context mContext;
	private Listener mListener;

	private SharedPreferences mPref;

	public Weather(Context context, Listener listener) {
		// The application context keeps this object from holding a short-lived Activity while the
		// query runs.
		mContext = context.getApplicationContext();
		mListener = listener;

		mPref = PreferenceManager.getDefaultSharedPreferences(mContext);

		mYahooWeather = YahooWeather.getInstance(5000, 5000, true);
		mYahooWeather.setExceptionListener(this);
		mYahooWeather.setNeedDownloadIcons(true);

		mYahooWeather.setUnit(YahooWeather.UNIT.CELSIUS);

		// search by the device's GPS location
		mYahooWeather.setSearchMode(YahooWeather.SEARCH_MODE.GPS);
		// The query starts here, so the listener passed in must already be able to handle a
		// callback.
		mYahooWeather.queryYahooWeatherByGPS(mContext, this);
	}

	public void destroy() {
		mYahooWeather.setExceptionListener(null);
		mListener = null;
		mContext = null;
	}

	@Override
	public void gotWeatherInfo(WeatherInfo weatherInfo) {
		// destroy sets this to null, which makes a late result do nothing, including the
		// preference write.
		if (mListener == null) {
			return;
		}

		// A null result neither saves nor notifies.
		if (weatherInfo != null) {
			String customIcon = customWeatherIconId(weatherInfo.getCurrentCode());
			String weatherStr = App.gson().toJson(weatherInfo);
			if (mPref != null) {
				// apply writes the JSON and timestamp asynchronously, and the listener is called
				// without waiting for the disk write.
				mPref.edit().putString(PREF_WEATHER_RESPONSE, weatherStr)
						.putInt(PREF_WEATHER_TIMESTAMP, Utils.nowTimestamp())
						.apply();
				mListener.onWeatherComplete(weatherInfo, customIcon);
			}
		}
	}

	@Override
	public void onFailConnection(Exception e) {
		Logger.d("Weather onFailConnection, e=" + e.getMessage());
	}

	@Override
	public void onFailFindLocation(Exception e) {
		Logger.d("Weather onFailFindLocation, e=" + e.getMessage());
	}

	@Override
	public void onFailParsing(Exception e) {
		Logger.d("Weather onFailParsing, e=" + e.getMessage());
	}

	/**
	 * Maps a Yahoo weather condition code to the custom weather icon id.
	 * 
	 * @param condition
	 *            Yahoo weather condition code
	 * @return the icon id, or "Not Available" for unknown codes
	 */
	private String customWeatherIconId(int condition) {
		String theIconId;
		// Several codes share one id. For example, 0, 1, 2, 23 and 24 all give "0", and 32 gives
		// "1". Any code not listed, such as -1 or 48, gives "Not Available".
		switch (condition) {
		case 0:
		case 1:
		case 2:
			theIconId = "0";
			break;
		case 3:
		case 4:
		case 45:
		case 47:
			theIconId = "9";
			break;
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 25:
		case 41:
		case 42:
		case 43:
		case 46:
			theIconId = "a";
			break;
		case 11:
		case 12:
		case 40:
			theIconId = "7";
			break;
		case 19:
		case 20:
		case 21:
		case 22:
			theIconId = "b";
			break;
		case 23:
		case 24:
			theIconId = "0";
			break;
		case 26:
		case 27:
		case 28:
			theIconId = "5";
			break;
		case 29:
		case 44:
			theIconId = "4";
			break;
		case 30:
			theIconId = "2";
			break;
		case 31:
		case 33:
			theIconId = "3";
			break;
		case 32:
		case 34:
		case 36:
			theIconId = "1";
			break;
		case 35:
			theIconId = "6";
			break;
		case 37:
		case 38:
		case 39:
			theIconId = "8";
			break;
		default:
			theIconId = "Not Available";
		}
		return theIconId;
	}
}
