// Stand-in for the weather client's info listener (a renamed Yahoo weather library, not served by the registry).
package weather;

public interface YahooWeatherInfoListener {
    void gotWeatherInfo(WeatherInfo weatherInfo);
}
