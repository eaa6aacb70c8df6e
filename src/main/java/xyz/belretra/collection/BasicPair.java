package xyz.belretra.collection;

/**
 * Простая неизменяемая пара значений
 * @param <A> тип первого значения
 * @param <B> тип второго значения
 */
public class BasicPair<A,B> implements Pair<A,B> {
    protected A a = null;
    protected B b = null;
    
    /**
     * Конструктор
     * @param a первое значение
     * @param b второе значение
     */
    public BasicPair(A a, B b) {
        this.a = a;
        this.b = b;
    }

    @Override
    public A A() {
        return a;
    }

    @Override
    public B B() {
        return b;
    }
}
