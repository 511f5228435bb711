package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the weather web service behind GoogleSource.WEBSERVICE_URL, which is no longer
 * online. GET /ig/api?weather=City,Country&hl=language answers the forecast of that city from the
 * small table below, in the XML the app reads: forecast_information, current_conditions and four
 * forecast_conditions, with day names in the request's language and the four days' temperatures
 * in Fahrenheit for English (unit_system US), Celsius otherwise (SI). A city not in the table gets
 * a problem_cause.
 */
class WeatherService implements HttpHandler {

	/** City, country, today's temperature in Celsius, icon name, condition. */
	private static final String[][] CITIES = {
			{ "Minsk", "Belarus", "-2", "snow", "Snow" },
			{ "London", "United Kingdom", "8", "rain", "Rain" },
			{ "New York", "United States", "4", "mostly_cloudy", "Mostly Cloudy" },
			{ "Moscow", "Russia", "-6", "snow", "Snow" },
			{ "Warsaw", "Poland", "1", "cloudy", "Cloudy" },
			{ "Berlin", "Germany", "3", "chance_of_rain", "Chance of Rain" } };

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = StandInServer.query(exchange);
		String[] place = params.getOrDefault("weather", "").split(",", 2);
		String country = place.length > 1 ? place[1].trim() : "";
		String language = params.getOrDefault("hl", "en");
		String[] city = null;
		for (String[] row : CITIES) {
			if (row[0].equalsIgnoreCase(place[0].trim())
					&& (country.isEmpty() || row[1].equalsIgnoreCase(country))) {
				city = row;
			}
		}
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><xml_api_reply version=\"1\">"
				+ "<weather module_id=\"0\" tab_id=\"0\" mobile_row=\"0\" mobile_zipped=\"1\" row=\"0\" section=\"0\">");
		if (city == null) {
			xml.append("<problem_cause data=\"\"/>");
		} else {
			appendForecast(xml, city, language);
		}
		StandInServer.reply(exchange, "text/xml", xml.append("</weather></xml_api_reply>").toString());
	}

	private static void appendForecast(StringBuilder xml, String[] city, String language) {
		boolean fahrenheit = language.equalsIgnoreCase("en");
		int today = Integer.parseInt(city[2]);
		String icon = "/ig/images/weather/" + city[3] + ".gif";
		Calendar day = Calendar.getInstance();
		xml.append("<forecast_information>");
		data(xml, "city", city[0] + ", " + city[1]);
		data(xml, "postal_code", city[0] + "," + city[1]);
		data(xml, "forecast_date", new SimpleDateFormat("yyyy-MM-dd").format(day.getTime()));
		data(xml, "unit_system", fahrenheit ? "US" : "SI");
		xml.append("</forecast_information><current_conditions>");
		data(xml, "condition", city[4]);
		data(xml, "temp_f", String.valueOf(toFahrenheit(today)));
		data(xml, "temp_c", String.valueOf(today));
		// Humidity and wind are made up from today's temperature, not observed, unlike the real
		// service: Moscow at -6 gives 70 + 6 % 20 = 76% and 5 + 6 = 11 km/h.
		data(xml, "humidity", "Humidity: " + (70 + Math.abs(today) % 20) + "%");
		data(xml, "icon", icon);
		data(xml, "wind_condition", "Wind: W at " + (5 + Math.abs(today)) + " km/h");
		xml.append("</current_conditions>");
		SimpleDateFormat dayName = new SimpleDateFormat("EEE", new Locale(language));
		for (int i = 0; i < 4; i++) {
			// The four days are not forecast but fixed offsets that rise one degree a day, unlike
			// the real service: London at 8 gives lows 5, 6, 7, 8 and highs 10, 11, 12, 13 in
			// Celsius.
			int low = today - 3 + i;
			int high = today + 2 + i;
			xml.append("<forecast_conditions>");
			data(xml, "day_of_week", dayName.format(day.getTime()));
			data(xml, "low", String.valueOf(fahrenheit ? toFahrenheit(low) : low));
			data(xml, "high", String.valueOf(fahrenheit ? toFahrenheit(high) : high));
			data(xml, "icon", icon);
			data(xml, "condition", city[4]);
			xml.append("</forecast_conditions>");
			day.add(Calendar.DAY_OF_MONTH, 1);
		}
	}

	private static int toFahrenheit(int celsius) {
		return Math.round(celsius * 9 / 5f + 32);
	}

	private static void data(StringBuilder xml, String element, String value) {
		xml.append('<').append(element).append(" data=\"").append(value.replace("&", "&amp;")
				.replace("\"", "&quot;").replace("<", "&lt;")).append("\"/>");
	}
}
