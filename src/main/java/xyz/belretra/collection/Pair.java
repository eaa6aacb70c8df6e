package xyz.belretra.collection;

/**
 * Пара значений
 * @param <A> тип первого значения
 * @param <B> тип второго значения
 */
public interface Pair<A,B> {
    /**
     * Первое значение
     * @return первое значение
     */
    public A A();
    
    /**
     * Второе значение
     * @return второе значение
     */
    public B B();
}
