package xyz.belretra.ipc.process;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

/**
 * Событие вывода процесса
 */
public class ProcessOutputEvent extends ProcessEvent {
    private byte [] data;
    
    public ProcessOutputEvent( Object source, Process proc, byte [] data )
    {
        super(source, proc);
        // The array is stored without copying, so changes made by the caller or the listener are
        // visible through getData.
        if( data==null )throw new IllegalArgumentException("data==null");
        this.data =  data;
    }
    
    /**
     * Возвращает выводимые данные
     * @return массив байт
     */
    public byte[] getData() {
        return data;
    }
    
    /**
     * Данный метод возвращает данный в виде строкового представления
     * Если данные не содержали ошибочных последовательностей, закодированных
     * в указанной кодировке - то преобразование прошло удачно, иначе ошибочные
     * последовательности символов будут заменены символом U+FFFD
     * @param cs кодировка, не должна быть null
     * @return данные в виде строки
     */
    public String decodeString( Charset cs )
    {
        if( cs==null ) throw new IllegalArgumentException("cs == null");
        // Uses Charset.decode, which replaces malformed input, so this method never throws for bad
        // bytes.
        ByteBuffer bb = ByteBuffer.wrap(data);
        CharBuffer cb = cs.decode(bb);
        return cb.toString();
    }
}
