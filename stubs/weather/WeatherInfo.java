// Stand-in for the weather client's result (a renamed Yahoo weather library, not served by the registry).
package weather;

public class WeatherInfo {
    private final int currentCode;

    public WeatherInfo(int currentCode) {
        this.currentCode = currentCode;
    }

    /** The condition code of the current weather (0 to 47). */
    public int getCurrentCode() {
        return currentCode;
    }
}
