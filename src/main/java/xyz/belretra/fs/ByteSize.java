package xyz.belretra.fs;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Размер в байтах
 */
public class ByteSize {
    private static final String[] units = { "B", "KiB", "MiB", "GiB", "TiB" };
    
    protected long bytes = 0;
    
    /**
     * Конструктор
     * @param bytes кол-во байт
     */
    public ByteSize(long bytes) {
        this.bytes = bytes;
    }
    
    /**
     * Точное кол-во байт, например 66560 B
     * @return строковое представление
     */
    @Override
    public String toString() {
        return bytes+" B";
    }
    
    /**
     * Размер в наибольшей единице (B, KiB, MiB, GiB, TiB), в которой он не меньше 1,
     * округленный до указанного числа знаков после запятой, без хвостовых нулей: 1536 - 1.5 KiB
     * @param digits максимальное число знаков после запятой
     * @return строковое представление
     */
    public String toStringRoundMin(int digits) {
        BigDecimal value = BigDecimal.valueOf(bytes);
        BigDecimal k = BigDecimal.valueOf(1024);
        int unit = 0;
        while( unit<units.length-1 && value.compareTo(k)>=0 ){
            value = value.divide(k);
            unit++;
        }
        value = value.setScale(digits, RoundingMode.HALF_UP).stripTrailingZeros();
        return value.toPlainString()+" "+units[unit];
    }
}
