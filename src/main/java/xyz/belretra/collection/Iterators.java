package xyz.belretra.collection;

import java.util.Objects;

/**
 * Утильные функции для коллекций и массивов
 */
public class Iterators {
    /**
     * Проверяет содержится ли обьект в массиве (сравнение через equals, null совпадает с null)
     * @param o искомый обьект
     * @param array массив
     * @return true - содержится
     */
    public static boolean in(Object o, Object[] array) {
        for( Object a : array ){
            if( Objects.equals(o, a) )return true;
        }
        return false;
    }
}
