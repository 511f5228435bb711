package com.belsanor.newsfeed.weather.webservice;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import com.belsanor.newsfeed.LocationProvider;
import com.belsanor.newsfeed.WidgetData;

import java.util.ArrayList;

/**
 * Класс для загрузки и кэширования прогнозов погоды
 */
public class GoogleForecastManager {

    private final static String TAG = "NewsFeed.GoogleForecastManager";

    private static GoogleForecastManager _instance = null;

    /**
     * Starts true, so callers see the service as available until a network load has failed.
     */
    private boolean _isServiceAvailable = true;

    private GoogleForecastManager() {
    }

    public static GoogleForecastManager get() {
        if (_instance == null)
            _instance = new GoogleForecastManager();

        return _instance;
    }

    /**
     * Признак доступности Web-сервиса
     * 
     * @return true если последнее обращение к Web-сервису происходило
     *         успешно
     */
    public boolean isServiceAvailable() {
        return _isServiceAvailable;
    }

    /**
     * In-memory cache; setForecast keeps one entry per city and country pair, matched ignoring
     * case. Reads and replacements happen under synchronized(this).
     */
    ArrayList<GoogleForecast> _forecasts = new ArrayList<GoogleForecast>();

    /**
     * Получить последний доступный прогноз для указанного местоположения
     * 
     * @param context контекст
     * @param loc местоположение, прогноз для которого необходимо
     *            получить
     * @return прогноз погоды или null, если прогноз не найден
     */
    public GoogleForecast getForecast(Context context,
            WidgetData.WidgetLocation loc) {

        Log.d("NewsFeed", "getForecast()");

        // The lock covers both the cache scan and the database fallback, so a concurrent
        // setForecast cannot replace entries mid-search.
        synchronized (this) {

            // Если задано местоположение - ищем прогноз в кэше
            if (loc != null) {

                // Описание локации, для которого идет поиск прогноза
                String city = loc.getCity();
                String country = loc.getCountry();

                // Перебираем все прогнозы, ищем подходящий по локации
                for (GoogleForecast gf : _forecasts) {
                    // Same match rule as getIndexOf: "Minsk" and "BY" find an entry stored as
                    // "MINSK" and "by". Both places must compare the same way.
                    if (gf.getCity().equalsIgnoreCase(city)
                            && gf.getCountry().equalsIgnoreCase(country)) {

                        // Если найден подходящий - возвращаем его
                        return gf;
                    }
                }
            }

            // Если не найден - и/или локация не указана - загружаем прогноз из БД
            GoogleForecast gf = loadFromDb(context, loc);

            // A stored forecast joins the cache with its row Id, so the next refresh writes over
            // that row.
            if (gf != null)
                _forecasts.add(gf);

            // Возвращаем найденный прогноз или null (если ничего не найдено)
            return gf;
        }
    }

    /**
     * Получить последний доступный прогноз для указанного местоположения, если
     * прогноз устарел - получить прогноз по сети
     * 
     * @param context контекст
     * @param loc местоположение, прогноз для которого необходимо
     *            получить
     * @return прогноз погоды или null, если прогноз не найден
     */
    public GoogleForecast receiveForecast(Context context,
            WidgetData.WidgetLocation loc) {

        // Находим прогноз
        GoogleForecast gf = getForecast(context, loc);
        
        // Если прогноз не найден или информация устарела - получаем из сети
        if ((gf == null) || gf.isOutdated()) {
            
            // The network request runs outside the lock, so other threads calling getForecast are
            // not blocked while it waits.
            try {
                
                // Формируем параметры обращения к Web-сервису
                WebserviceHelper.prepareUserAgent(context);
                
                // Пробуем загрузить прогноз из сети
                GoogleForecast gfNew = new GoogleSource().getForecasts(loc);
                
                // Saving and re-reading happen under one lock, so the returned object is the one
                // just placed in the cache, with the database Id that setForecast assigned. If the
                // source returned null, setForecast does nothing and the earlier result is simply
                // read back.
                synchronized (this) {
                    
                    // Сохраняем прогноз (в память и в БД)
                    setForecast(context, gfNew);
                    
                    // Повторный поиск в кэше, чтобы получить объект с актуальным Id
                    gf = getForecast(context, loc);
                    
                    // Web-сервис доступен
                    _isServiceAvailable = true;
                }

            } catch (Exception e) {
                
                // Ошибка обращения к Web-сервису
                Log.e("NewsFeed", e.getMessage(), e);
                // On failure gf keeps the value found before the request, so a stale cached or
                // stored forecast, or null, is returned.
                _isServiceAvailable = false;
            }
        }

        // Возвращаем полученное значение прогноза
        return gf;
    }

    /**
     * Принудительное обновление данных в кэше по указанному
     * местоположению
     * 
     * @param context контекст
     * @param loc местоположение, для которого необходимо обновить
     *            прогноз
     * @return найденный или полученный актуальный прогноз
     */
    public GoogleForecast updateForecast(Context context,
            WidgetData.WidgetLocation loc) {
        
        // Находим прогноз
        GoogleForecast gf = getForecast(context, loc);
        
        // Получаем из сети
        try {
            
            // Формируем параметры обращения к Web-сервису
            WebserviceHelper.prepareUserAgent(context);
            
            // Пробуем загрузить прогноз из сети
            GoogleForecast gfNew = new GoogleSource().getForecasts(loc);
            
            // Unlike receiveForecast, the network is queried even when the forecast just found is
            // still current.
            synchronized (this) {
                
                // Сохраняем прогноз (в память и в БД)
                setForecast(context, gfNew);
                
                // Повторный поиск в кэше, чтобы получить объект с актуальным Id
                gf = getForecast(context, loc);
                
                // Web-сервис доступен
                _isServiceAvailable = true;
            }

        } catch (Exception e) {
            
            // Ошибка обращения к Web-сервису
            Log.e("NewsFeed", e.getMessage(), e);
            // The flag stays false until a later request succeeds.
            _isServiceAvailable = false;
        }

        // Возвращаем полученное значение прогноза
        return gf;
    }

    /**
     * Установить новый или обновленный прогноз в кэше и БД
     * 
     * @param context контекст
     * @param gf экземпляр прогноза
     */
    public void setForecast(Context context, GoogleForecast gf) {

        // A null forecast, such as GoogleSource returns for a null location or a failed parse, is
        // ignored and leaves cache and database untouched.
        if (gf == null)
            return;

        synchronized (this) {

            // Объект для работы с БД
            ContentResolver cr = context.getContentResolver();
            // Filled by saveValues; stays empty when the forecast lacks a condition or has fewer
            // than four days.
            ContentValues values = new ContentValues();

            // Найдем, есть ли сохраненный для локации прогноз в коллекции
            int index = getIndexOf(gf.getCity(), gf.getCountry());
            
            // Значения для помещения в ContentValues
            saveValues(values, gf);
            
            // Если прогноз для локации не найден в кэше
            if (index == -1) {
                
                // Прогноз с признаком проблемы в БД не сохраняется
                if (!gf.isProblemCause()) {
                    
                    // Добавляем прогноз погоды в БД
                    Uri newUri = cr.insert(LocationProvider.Forecasts.CONTENT_URI, values);
    
                    // Получаем Id нового добавленного прогноза
                    long newId = Long.valueOf(newUri.getLastPathSegment());
                    // The Id is taken from the last segment of the returned Uri; a Uri ending in
                    // /17 gives 17. Forecasts flagged isProblemCause skip this and keep whatever
                    // Id they had.
                    gf.setId(newId);
                }

                // В любом случае добавляем прогноз в кэш
                _forecasts.add(gf);
                
            } else {
                
                // Если прогноз для указанного города сохранен второй раз - обновляем запись в БД
                
                // Прогноз с признаком проблемы в БД не сохраняется
                if (!gf.isProblemCause()) {
                    
                    // The row is the one of the cached entry this forecast replaces; the new
                    // forecast takes over its Id.
                    gf.setId(_forecasts.get(index).getId());

                    // Обновляем в БД прогноз погоды
                    Uri uri = Uri.withAppendedPath(LocationProvider.Forecasts.CONTENT_URI, String.valueOf(gf.getId()));
                    cr.update(uri, values, null, null);
                }

                // Обновляем данные в кэше
                _forecasts.set(index, gf);
            }
        }
    }

    /**
     * Удалить все данные прогнозов (как в кэше, так и в БД)
     */
    public void removeAllForecasts(Context context) {
        // The cache is cleared first, then every stored row; nothing is kept for any location.
        Log.d("NewsFeed", "NewsFeed.GoogleForecastManager.removeAllForecasts()");
        
        // Очищаем кэш
        synchronized (this) {
            _forecasts.clear();
        }

        // Удаляем все прогнозы из БД
        ContentResolver resolver = context.getContentResolver();
        // A null selection deletes all rows at this Uri.
        resolver.delete(LocationProvider.Forecasts.CONTENT_URI, null, null);
    }

    /**
     * Fills values only when there is a condition and at least four daily forecasts; days after
     * the fourth are not stored. Column names must match those read back in loadFromDb, including
     * the spelling of "weather_contidion".
     */
    private void saveValues(ContentValues values, GoogleForecast gf) {
        
        // Проверяем условия для сохранения: 
        // - Condition не null
        // - Forecasts не null и содержит не менее 4 элементов
        GoogleForecast.Condition condition = gf.getCondition();
        ArrayList<GoogleForecast.Forecast> forecasts = gf.getForecasts(); 
        if ((condition != null) && (forecasts != null) && (forecasts.size() >= 4)){
        
            // Сохраняем время загрузки
            values.put("weather_date", gf.getLoadTime());
            
            // Текущий прогноз
            values.put("weather_contidion", condition.getCondition());
            values.put("weather_tempf", condition.getTempF());
            values.put("weather_tempc", condition.getTempC());
            values.put("weather_humidity", condition.getHumidity());
            values.put("weather_wind", condition.getWind());
            values.put("weather_icon", condition.getIcon());
            
            // loadFromDb finds rows by weather_city_id equal to the location Id, so this value
            // must carry the same Id that the location reports.
            values.put("weather_city_id", gf.getCityId());
            
            // Прогноз на следующие дни
            GoogleForecast.Forecast f = null;
            
            // На первый день
            f = gf.getForecasts().get(0);
            values.put("forecast1_dow", f.getDow());
            values.put("forecast1_templow", f.getTempLow());
            values.put("forecast1_temphigh", f.getTempHigh());
            values.put("forecast1_condition", f.getCondition());
            values.put("forecast1_icon", f.getIcon());
            
            // На второй день
            f = gf.getForecasts().get(1);
            values.put("forecast2_dow", f.getDow());
            values.put("forecast2_templow", f.getTempLow());
            values.put("forecast2_temphigh", f.getTempHigh());
            values.put("forecast2_condition", f.getCondition());
            values.put("forecast2_icon", f.getIcon());
            
            // На третий день
            f = gf.getForecasts().get(2);
            values.put("forecast3_dow", f.getDow());
            values.put("forecast3_templow", f.getTempLow());
            values.put("forecast3_temphigh", f.getTempHigh());
            values.put("forecast3_condition", f.getCondition());
            values.put("forecast3_icon", f.getIcon());
            
            // На четвертый день
            f = gf.getForecasts().get(3);
            values.put("forecast4_dow", f.getDow());
            values.put("forecast4_templow", f.getTempLow());
            values.put("forecast4_temphigh", f.getTempHigh());
            values.put("forecast4_condition", f.getCondition());
            values.put("forecast4_icon", f.getIcon());
        }
    }

    /**
     * Загрузить прогноз из таблицы БД указанного местоположения
     * 
     * @param context контекст
     * @param loc местоположение, для которого необходимо произвести
     *            поиск в БД
     * @return прогноз или null (если ничего не найдено)
     */
    private GoogleForecast loadFromDb(Context context, WidgetData.WidgetLocation loc) {
        
        // loc is dereferenced here, so this method expects a non-null location.
        Log.d("NewsFeed", "loadFromDb(" + loc.dump() + ")");

        GoogleForecast gf = null;
        Cursor cursor = null;

        try {
            
            //
            // Запрашиваем прогноз погоды по указанному городу
            //

            String where = "weather_city_id=" + String.valueOf(loc.getId());
            ContentResolver cr = context.getContentResolver();
            // Only the first matching row is read; further rows with the same city Id are ignored.
            cursor = cr.query(LocationProvider.Forecasts.CONTENT_URI, null, where, null, null);
            
            // Считываем данные - если курсор не пустой
            if (cursor != null && cursor.moveToFirst()) {
                
                // Создаем прогноз
                gf = new GoogleForecast(loc);
                // The forecasts table comes last in the join, so its _id is the one this name
                // finds.
                gf.setId(cursor.getLong(cursor.getColumnIndex(BaseColumns._ID)));
                // The forecast is assigned before its fields are filled, so an exception after
                // this point returns it partly filled rather than null.
                GoogleForecast.Condition condition = gf.getCondition();
                
                // Дата загрузки
                int idx = cursor.getColumnIndex("weather_date");
                // Each column is optional: a missing column leaves the field at its default
                // instead of failing.
                if (idx != -1)
                    gf.setLoadTime(cursor.getLong(idx));
                
                // Погодные условия - их описание
                idx = cursor.getColumnIndex("weather_contidion");
                if (idx != -1)
                    condition.setCondition(cursor.getString(idx));
                    
                // Текущая температура по шкале Фаренгейта
                idx = cursor.getColumnIndex("weather_tempf");
                if (idx != -1)
                    condition.setTempF(cursor.getInt(idx));
                
                // Текущая температура по шкале Цельсия
                idx = cursor.getColumnIndex("weather_tempc");
                if (idx != -1)
                    condition.setTempC(cursor.getInt(idx));

                // Влажность
                idx = cursor.getColumnIndex("weather_humidity");
                if (idx != -1)
                    condition.setHumidity(cursor.getString(idx));

                // Ветер
                idx = cursor.getColumnIndex("weather_wind");
                if (idx != -1)
                    condition.setWind(cursor.getString(idx));
                
                // Иконка погоды
                idx = cursor.getColumnIndex("weather_icon");
                if (idx != -1)
                    condition.setIcon(cursor.getString(idx));
                
                //
                // Прогноз погоды на следующие 4 дня
                //

                //
                // Первый день
                //
                
                GoogleForecast.Forecast forecast = new GoogleForecast.Forecast();
                // Four day entries are always appended in order, even when their columns are
                // absent, matching the four days saveValues writes.
                gf.getForecasts().add(forecast);

                // День недели
                idx = cursor.getColumnIndex("forecast1_dow");
                if (idx != -1)
                    forecast.setDow(cursor.getString(idx));
                
                // Минимальная температура
                idx = cursor.getColumnIndex("forecast1_templow");
                if (idx != -1)
                    forecast.setTempLow(cursor.getInt(idx));
                
                // Максимальная температура
                idx = cursor.getColumnIndex("forecast1_temphigh");
                if (idx != -1)
                    forecast.setTempHigh(cursor.getInt(idx));
                
                // Погода текстом
                idx = cursor.getColumnIndex("forecast1_condition");
                if (idx != -1)
                    forecast.setCondition(cursor.getString(idx));
                
                // Пиктограмма, иллюстрирующая погоду
                idx = cursor.getColumnIndex("forecast1_icon");
                if (idx != -1)
                    forecast.setIcon(cursor.getString(idx));                

                //
                // Второй день
                //

                forecast = new GoogleForecast.Forecast();
                gf.getForecasts().add(forecast);
                
                // День недели
                idx = cursor.getColumnIndex("forecast2_dow");
                if (idx != -1)
                    forecast.setDow(cursor.getString(idx));
                
                // Минимальная температура
                idx = cursor.getColumnIndex("forecast2_templow");
                if (idx != -1)
                    forecast.setTempLow(cursor.getInt(idx));
                
                // Максимальная температура
                idx = cursor.getColumnIndex("forecast2_temphigh");
                if (idx != -1)
                    forecast.setTempHigh(cursor.getInt(idx));
                
                // Погода текстом
                idx = cursor.getColumnIndex("forecast2_condition");
                if (idx != -1)
                    forecast.setCondition(cursor.getString(idx));
                
                // Пиктограмма, иллюстрирующая погоду
                idx = cursor.getColumnIndex("forecast2_icon");
                if (idx != -1)
                    forecast.setIcon(cursor.getString(idx));                

                //
                // Третий день
                //

                forecast = new GoogleForecast.Forecast();
                gf.getForecasts().add(forecast);

                // День недели
                idx = cursor.getColumnIndex("forecast3_dow");
                if (idx != -1)
                    forecast.setDow(cursor.getString(idx));

                // Минимальная температура
                idx = cursor.getColumnIndex("forecast3_templow");
                if (idx != -1)
                    forecast.setTempLow(cursor.getInt(idx));

                // Максимальная температура
                idx = cursor.getColumnIndex("forecast3_temphigh");
                if (idx != -1)
                    forecast.setTempHigh(cursor.getInt(idx));

                // Погода текстом
                idx = cursor.getColumnIndex("forecast3_condition");
                if (idx != -1)
                    forecast.setCondition(cursor.getString(idx));

                // Пиктограмма, иллюстрирующая погоду
                idx = cursor.getColumnIndex("forecast3_icon");
                if (idx != -1)
                    forecast.setIcon(cursor.getString(idx));                

                //
                // Четвертый день
                //

                forecast = new GoogleForecast.Forecast();
                gf.getForecasts().add(forecast);

                // День недели
                idx = cursor.getColumnIndex("forecast4_dow");
                if (idx != -1)
                    forecast.setDow(cursor.getString(idx));
                
                // Минимальная температура
                idx = cursor.getColumnIndex("forecast4_templow");
                if (idx != -1)
                    forecast.setTempLow(cursor.getInt(idx));
                
                // Максимальная температура
                idx = cursor.getColumnIndex("forecast4_temphigh");
                if (idx != -1)
                    forecast.setTempHigh(cursor.getInt(idx));
                
                // Погода текстом
                idx = cursor.getColumnIndex("forecast4_condition");
                if (idx != -1)
                    forecast.setCondition(cursor.getString(idx));
                
                // Пиктограмма, иллюстрирующая погоду
                idx = cursor.getColumnIndex("forecast4_icon");
                if (idx != -1)
                    forecast.setIcon(cursor.getString(idx));                
            }
            
        } catch (Exception ex) {
            // getMessage() may be null, so a fallback text is logged. The error is not rethrown;
            // the caller gets what was built so far, or null.
            Log.e(TAG, ex.getMessage() != null ? ex.getMessage() : "unknown error", ex);
        } finally {
            // Closed on every path, including after a failed query.
            if (cursor != null)
                cursor.close();
        }

        return gf;
    }

    /**
     * Получить и вернуть индекс прогноза для указанного города
     * 
     * @param city название города
     * @param country название страны
     * @return индекс прогноза в коллекции или -1, если прогноз не найден
     */
    private int getIndexOf(String city, String country) {

        // Linear scan; the first match wins.
        int count = _forecasts.size();
        for (int i = 0; i < count; i++) {
            GoogleForecast gf = _forecasts.get(i);
            if (gf.getCity().equalsIgnoreCase(city) && gf.getCountry().equalsIgnoreCase(country)) {
                return i;
            }
        }

        // -1 makes setForecast insert a new row instead of updating one.
        return -1;
    }
}
