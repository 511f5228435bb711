/*
 * Holds one weather report for a location. The constructors copy the city, country and id from a
 * WidgetLocation; load then fills the report from an XML DOM: forecast information, current
 * conditions, one Forecast per day and an optional problem cause. Information and Condition are
 * inner classes bound to the report, while Forecast is static and keeps its low and high in
 * Celsius whatever unit system the data uses. The load time set by load or setLoadTime decides
 * isOutdated.
 */
package com.belsanor.newsfeed.weather.webservice;

import android.text.format.Time;

import com.belsanor.newsfeed.WidgetData;
import com.belsanor.newsfeed.weather.Utils;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GoogleForecast {

	public void setId(long id) {
		this._id = id;
	}

	public long getId() {
		return _id;
	}

	public void setCityId(long cityId) {
		this._cityId = cityId;
	}

	public long getCityId() {
		return _cityId;
	}
	
	public String getDLang(){
		return _d_lang;
	}
	public void setDLang(String ln){
		_d_lang = ln;
	}

	public class Information {
		private String _city = "";
		private String _postal = "";
		private double _latitude;
		private double _longitude;
		private Time _date = new Time();
		private Time _time = new Time();
		private String _unitSystem = "";

		/**
		 * Each field is replaced by what GoogleUtils reads from the named child of info.
		 */
		public Information load(Element info) {
			_city = GoogleUtils.getStringData(info, "city");
			_postal = GoogleUtils.getStringData(info, "postal_code");
			_latitude = GoogleUtils.getDoubleData(info, "latitude_e6");
			_longitude = GoogleUtils.getDoubleData(info, "longitude_e6");
			_date = GoogleUtils.getTimeData(info, "forecast_date");
			_time = GoogleUtils.getTimeData(info, "current_date_time");
			_unitSystem = GoogleUtils.getStringData(info, "unit_system");
			return this;
		}

		public String getCity() {
			return _city;
		}

		public String getUnitSystem() {
			return _unitSystem;
		}

		public boolean isFahrenheit() {
			// Only the exact value "US" counts as Fahrenheit; any other unit system, including an
			// empty one, reads as Celsius.
			return getUnitSystem().equals("US");
		}

	}

	public class Condition {
		private String _condition = "";
		private int _tempF = 0;
		private int _tempC = 0;
		private String _humidity = "";
		private String _wind = "";
		private String _icon = "";


		/**
		 * Both temperature scales are stored as given, with no conversion between them.
		 */
		public Condition load(Element cond) {
			_condition = GoogleUtils.getStringData(cond, "condition");
			_tempF = GoogleUtils.getIntData(cond, "temp_f");
			_tempC = GoogleUtils.getIntData(cond, "temp_c");
			_humidity = GoogleUtils.getStringData(cond, "humidity");
			_wind = GoogleUtils.getStringData(cond, "wind_condition");
			_icon = GoogleUtils.getStringData(cond, "icon");
			
			return this;
		}

		public String getCondition() {
			return _condition;
		}

		public void setCondition(String string) {
			_condition = string;
		}

		public String getHumidity() {
			return _humidity;
		}

		public void setHumidity(String val) {
			_humidity = val;
		}

		public String getWind() {
			return _wind;
		}

		public void setWind(String val) {
			_wind = val;
		}

		public String getIcon() {
			return _icon;
		}

		public void setIcon(String val) {
			_icon = val;
		}

		public int getTempF() {
			return _tempF;
		}

		public void setTempF(int val) {
			_tempF = val;
		}

		public int getTempC() {
			return _tempC;
		}

		public void setTempC(int val) {
			_tempC = val;
		}

	}

	public static class Forecast {
		/**
		 * The forecast could not be fetched or read.
		 */
		public static class ParseException extends Exception {
			public ParseException(String detailMessage, Throwable throwable) {
				super(detailMessage, throwable);
			}
		}

		private String _dow = "";
		private int _tempLow = 0;
		private int _tempHigh = 0;
		private String _condition = "";
		private String _icon = "";

		/**
		 * info must already be loaded, because its unit system decides whether low and high are
		 * converted from Fahrenheit to Celsius.
		 */
		public Forecast load(Element cond, Information info) {
			_dow = GoogleUtils.getStringData(cond, "day_of_week");
			if (info.isFahrenheit()) {
				_tempLow = Utils.fahrenheitToCelsius(GoogleUtils.getIntData(cond, "low"));
				_tempHigh = Utils.fahrenheitToCelsius(GoogleUtils.getIntData(cond, "high"));
			} else {
				_tempLow = GoogleUtils.getIntData(cond, "low");
				_tempHigh = GoogleUtils.getIntData(cond, "high");
			}
			_condition = GoogleUtils.getStringData(cond, "condition");
			_icon = GoogleUtils.getStringData(cond, "icon");
			
			return this;
		}

		public String getDow() {
			return _dow;
		}

		public int getTempLow() {
			return _tempLow;
		}
		
		public int getTempHigh() {
			return _tempHigh;
		}
		
		public String getCondition() {
			return _condition;
		}
		
		public String getIcon() {
			return _icon;
		}

		public void setDow(String val) {
			_dow = val;
		}

		public void setTempLow(int val) {
			_tempLow = val;
		}

		public void setTempHigh(int val) {
			_tempHigh = val;
		}

		public void setCondition(String val) {
			_condition = val;
		}

		public void setIcon(String val) {
			_icon = val;
		}

		@Override
		public String toString() {
			return "Forecast [_dow=" + _dow + ", _tempLow=" + _tempLow
					+ ", _tempHigh=" + _tempHigh + ", _condition=" + _condition
					+ ", _icon=" + _icon + "]";
		}
		
		

	}

	/**
	 * -1 until setId or setCityId assigns a value.
	 */
	private long _id = -1;
	private long _cityId = -1;
	private int _ver = 0;

	private Information _info = new Information();
	private Condition _condition = new Condition();
	private String _city = "";
	private String _city_locale = "";
	private String _country = "";
	private String _country_iso ="";

	private long _msec = 0;
	private String _error = null;
	private String _d_lang = "";

	/**
	 * Daily forecasts in document order; load appends to it.
	 */
	private ArrayList<Forecast> _forecasts = new ArrayList<Forecast>(4);

	public GoogleForecast(WidgetData.WidgetLocation loc) {
		_city = loc.getCity();
		_city_locale = loc.getCityLocale();
		_country = loc.getCountry();
		_cityId = loc.getId();
		_d_lang = ("");
		setCountryIso(loc.getCountryIso());
	}
	/**
	 * Same as the one-argument constructor except that the language is stored instead of an empty
	 * string.
	 */
	public GoogleForecast(WidgetData.WidgetLocation loc, String lang) {
		_city = loc.getCity();
		_city_locale = loc.getCityLocale();
		_country = loc.getCountry();
		_cityId = loc.getId();
		_d_lang = (lang);
		setCountryIso(loc.getCountryIso());
	}


	public GoogleForecast load(Element root) {
		// Stamped before parsing, so isOutdated counts from when this call began.
		_msec = System.currentTimeMillis();

		// Integer.valueOf throws NumberFormatException if the attribute is not a whole number; "0"
		// is the fallback passed in.
		_ver = Integer.valueOf(GoogleUtils.getStringAttribute(root, "data", "0"));

		NodeList xWeatherList = root.getElementsByTagName("weather");
		// With no weather element, only the time and version change; info, condition, forecasts
		// and error keep their old values.
		if (xWeatherList != null && xWeatherList.getLength() > 0) {
			Element xWeather = (Element) xWeatherList.item(0);

			// Forecast information load
			NodeList xInfoList = xWeather
					.getElementsByTagName("forecast_information");
			if (xInfoList != null && xInfoList.getLength() > 0) {
				// Information is parsed before the forecasts because Forecast.load reads its unit
				// system.
				_info = new Information().load((Element) xInfoList.item(0));
			}

			// Current conditions
			NodeList xCondList = xWeather
					.getElementsByTagName("current_conditions");
			if (xCondList != null && xCondList.getLength() > 0) {
				// Loaded into the existing Condition object rather than a new one.
				_condition.load((Element) xCondList.item(0));
			}

			// Forecasts conditions
			NodeList xForecastList = xWeather
					.getElementsByTagName("forecast_conditions");
			if (xForecastList != null) {
				int forecastCount = xForecastList.getLength();
				// Each forecast_conditions element adds one Forecast after any the list already
				// holds.
				for (int i = 0; i < forecastCount; i++) {
					Element e = (Element) xForecastList.item(i);
					Forecast f = new Forecast().load(e, _info);
					_forecasts.add(f);
				}
				
			}
			
			// Check problem cause
			NodeList xErrorList = xWeather
					.getElementsByTagName("problem_cause");
			if (xErrorList != null && xErrorList.getLength() > 0) {
				Element e = (Element)xErrorList.item(0);
				_error = e.getAttribute("data");
				// if missing, use empty string.
				if (_error == null) {
					_error = "";
				}
			}
			else {
				// Having no problem_cause clears any earlier error, so isProblemCause then returns
				// false.
				_error = null;
			}
		}
		return this;
	}


	/**
	 * Returns true if error occurred
	 */
	public boolean isProblemCause() {
		return _error != null;
	}

	public boolean isOutdated() {
		// The limit is 3 h = 10,800,000 ms; a report with load time 0, never loaded or set, is
		// always outdated.
		return _condition == null
				|| (_msec + (3 * 60 * 60 * 1000)) < (System
						.currentTimeMillis());
	}

	public String getCity() {
		return _city;
	}

	public String getCityLocale() {
		return _city_locale;
	}

	public String getCountry() {
		return _country;
	}

	public Information getInformation() {
		return _info;
	}

	public Condition getCondition() {
		return _condition;
	}

	public ArrayList<Forecast> getForecasts() {
		return _forecasts;
	}

	public long getLoadTime() {
		return _msec;
	}
	public void setLoadTime(long msec) {
		_msec = msec;
	}
	public void setCountryIso(String countryIso) {
		this._country_iso = countryIso;
	}
	public String getCountryIso() {
		return _country_iso;
	}
}
