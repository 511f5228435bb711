package com.belsanor.newsfeed.weather.webservice;

import android.net.Uri;
import android.util.Log;

import com.belsanor.newsfeed.WidgetData;
import com.belsanor.newsfeed.weather.webservice.GoogleForecast.Forecast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Информация о погоде для виджета
 */
public class GoogleSource {

    /**
     * Формат URL-а для получения прогноза погоды
     * 
     * Параметры: 1-й параметр - название города, 2-ой - название
     * страны, 3-ий - код языка, на котором необходимо возвращать
     * информацию о погоде
     */
    final static String WEBSERVICE_URL = "http://www.google.com/ig/api?weather=%s,%s&hl=%s&oe=utf-8";

    /**
     * Получить и вернуть прогноз погоды для указанного местоположения
     * @param loc описатель местоположения
     * @return прогноз или null, если не указан описатель местоположения
     * @throws Forecast.ParseException
     */
    public GoogleForecast getForecasts(WidgetData.WidgetLocation loc)
            throws Forecast.ParseException {

        // Если местоположение не указано - результат не определен
        if (loc == null) {
            // setForecast ignores null, so a missing location changes nothing stored.
            return null;
        }

        // Название языка, на котором необходимо получить ответ
        Locale locale = Locale.getDefault();
        
        // Формируем URL запроса согласно указанной локации
        String url;
        // Arguments are city, country and the device language, for example "ru". City and country
        // are percent-encoded, so "New York" is sent as "New%20York" and "&" or "#" stay in the name.
        url = String.format(WEBSERVICE_URL, Uri.encode(loc.getCity()), Uri.encode(loc.getCountry()),
                locale.getLanguage());

        // Пишем URL в лог
        Log.d("NewsFeed", "Load forecast: " + url);

        // Получаем данные
        InputStream is = WebserviceHelper.queryApiStream(url.replace(" ",
                "%20"));

        // Разбираем исходный текст XML-ответа
        return parseResponse(is, loc);

    }

    private InputStream encode(InputStream is, String charSet) {
        StringBuffer sb = null;
        byte[] buf = new byte[1000];
        int readed;
        try {
            sb = new StringBuffer();
            while ((readed = is.read(buf)) > 0) {
                sb.append(new String(buf, 0, readed, charSet));
            }
            is = new ByteArrayInputStream(sb.toString().getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return is;
    }

    /**
     * Распарсить входной поток как XML-документ и получить прогноз
     * погоды
     * 
     * @param reader поток, содержащий ответ
     * @param loc описатель местоположения, к которому относится прогноз
     * @return экземпляр прогноза (или null, если результат не был
     *         получен)
     */
    private GoogleForecast parseResponse(InputStream reader, WidgetData.WidgetLocation loc) {

        GoogleForecast forecasts = null;

        try {

            // Фабрика разбора XML-документа
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();

            // Запрещаем DOCTYPE и внешние сущности
            try {
                // Rejecting any DOCTYPE keeps entity definitions out of the response; a parser
                // without this feature falls back to not expanding entity references.
                f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
                f.setExpandEntityReferences(false);
            }

            // Построитель для разбора документа
            DocumentBuilder db = null;

            // Создаем DOM-документ (весь документ, целиком)
            Document document = null;

            // Получаем построитель
            db = f.newDocumentBuilder();
            // The whole response is parsed into memory before any element is read.
            document = db.parse(reader);

            // Получаем корневой DOM-элемент
            Element root = document.getDocumentElement();

            // Загружаем прогноз из корневого элемента
            Locale locale = Locale.getDefault();
            // The language passed here is the one used in the request URL, as long as the default
            // locale has not changed in between.
            forecasts = new GoogleForecast(loc, locale.getLanguage()).load(root);

        } catch (ParserConfigurationException e) {
            // Configuration, XML and I/O errors are logged and the method returns null.
            Log.e("NewsFeed", e.getMessage(), e);
        } catch (SAXException e) {
            Log.e("NewsFeed", e.getMessage(), e);
        } catch (IOException e) {
            Log.e("NewsFeed", e.getMessage(), e);
        }

        return forecasts;
    }
}
