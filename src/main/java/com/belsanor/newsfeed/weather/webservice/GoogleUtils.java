package com.belsanor.newsfeed.weather.webservice;

import android.text.format.Time;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Helpers for reading response values, each held in a "data" attribute. Child lookups use
 * getElementsByTagName, which searches all descendants and takes the first in document order.
 */
public class GoogleUtils {

    /**
     * Получить атрибут элемента
     * 
     * @param e элемент
     * @param attrName название атрибута
     * @param defVal значение по умолчанию
     * @return строковое значение, полученное из атрибута или значение
     *         по умолчанию, если атрибут отсутсвует
     */
    public static String getStringAttribute(Element e, String attrName,
            String defVal) {

        // Значение по умолчанию
        String val = defVal;

        // Читаем значение атрибута или оставляем значение по умолчанию
        if ((e != null) && (e.hasAttribute(attrName))) {
            // Read only when present; a missing attribute yields defVal, not the empty string that
            // DOM returns.
            val = e.getAttribute(attrName);
        }

        // Возвращаем результат
        return val;
    }

    /**
     * Получить данных дочернего тега элемента
     * 
     * @param e корневой элемент
     * @param elementName название дочернего тега элемента
     * @return строковое значение, полученное из элемента или null,
     *         если элемент не найден
     */
    public static String getStringData(Element e, String elementName) {

        // Значение по умолчанию
        String val = null;

        // Находим дочерний элемент
        NodeList dayConditionList = e.getElementsByTagName(elementName);

        // Если дочерний элемент найден - читаем атрибут data
        if ((dayConditionList != null) && (dayConditionList.getLength() != 0)) {

            // Если найден дочерний элемент - получаем его
            val = getStringAttribute((Element) dayConditionList.item(0),
                    "data", null);
        }

        // Возвращаем результат
        return val;
    }

    /**
     * Получить данных дочернего тега элемента
     * 
     * @param e корневой элемент
     * @param elementName название дочернего тега элемента
     * @return вещественное значение, полученное из элемента или 0, если
     *         элемент не найден
     */
    public static double getDoubleData(Element e, String elementName) {

        // Значение по умолчанию
        double val = 0;

        // Получаем строковое значение элемента
        String str = getStringData(e, elementName);

        // Если данных не найдено или строка пустая - возвращаем 0
        if (str == null || str.length() <= 0)
            return val;

        // Преобразуем и возвращаем результат
        val = Double.valueOf(str);
        // Double.valueOf throws NumberFormatException on non-numeric text; "12.5" gives 12.5. In
        // getIntData "12.5" throws, and a missing or empty value gives 0 in both.
        return val;
    }

    /**
     * Получить целое из дочернего тега элемента
     * 
     * @param e корневой элемент
     * @param elementName название дочернего тега элемента
     * @return целое значение, полученное из элемента или 0, если
     *         элемент не найден
     */
    public static int getIntData(Element e, String elementName) {

        // Получаем строковое значение элемента
        String str = getStringData(e, elementName);

        // Если данных не найдено или строка пустая - возвращаем 0
        if (str == null || str.length() <= 0)
            return 0;

        // Преобразуем и возвращаем результат
        return Integer.valueOf(str);
    }

    /**
     * Создать объект времени по атрибуту data самого элемента
     * 
     * @param e элемент
     * @param elementName название дочернего тега элемента (не используется)
     */
    public static Time getTimeData(Element e, String elementName) {

        // Получаем строковое значение времени
        String str = getStringAttribute(e, "data", null);

        // Создаем объект времени
        Time d = new Time();
        // Reads the "data" attribute of e itself; elementName is ignored. An absent or empty value
        // leaves d unparsed, and parse3339 throws on text that is not RFC 3339.
        if (str != null && str.length() > 0) {
            // Парсим и создаем целевой объект
            d.parse3339(str);
        }

        // Возвращаем объект
        return d;
    }
}
