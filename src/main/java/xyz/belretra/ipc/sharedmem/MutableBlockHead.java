package xyz.belretra.ipc.sharedmem;

import java.nio.MappedByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Данные о блоке памяти. Голова блока: SCN (8 байт), признак данных (1 байт), длина данных (4 байта)
 */
public class MutableBlockHead implements BlockHead 
{
    private final static Logger logger = Logger.getLogger(MutableBlockHead.class.getName());
    private static final java.util.logging.Level logLevel = logger.getLevel();
    /**
     * These flags are taken once, when the class loads; a null level counts as enabled, and later
     * level changes are not seen.
     */
    private static final boolean isLogSevere = logLevel==null ? true : logLevel.intValue() <= Level.SEVERE.intValue();
    private static final boolean isLogWarning = logLevel==null ? true : logLevel.intValue() <= Level.WARNING.intValue();
    private static final boolean isLogInfo = logLevel==null ? true : logLevel.intValue() <= Level.INFO.intValue();
    private static final boolean isLogFine = logLevel==null ? true : logLevel.intValue() <= Level.FINE.intValue();
    private static final boolean isLogFiner = logLevel==null ? true : logLevel.intValue() <= Level.FINER.intValue();
    private static final boolean isLogFinest = logLevel==null ? true : logLevel.intValue() <= Level.FINEST.intValue();
    private static void logFine(String mess, Object ... ps){ logger.log(Level.FINE, mess, ps); }
    private static void logFiner(String mess, Object ... ps){ logger.log(Level.FINER, mess, ps); }
    private static void logFinest(String mess, Object ... ps){ logger.log(Level.FINEST, mess, ps); }
    private static void logInfo(String mess, Object ... ps){ logger.log(Level.INFO, mess, ps); }
    private static void logWarning(String mess, Object ... ps){ logger.log(Level.WARNING, mess, ps); }
    private static void logSevere(String mess, Object ... ps){ logger.log(Level.SEVERE, mess, ps); }
    private static void logException(Throwable ex){ logger.log(Level.SEVERE, null, ex); }
    
    /**
     * Кол-во байт хранимое в блоке голова блока
     */
    public static final int blockHeadSize = 13;
    
    /**
     * -1 marks a length that has not been set yet.
     */
    protected int dataLen = -1;
    
    /**
     * Длина даных
     * @return длина, или -1 - если не задана
     */
    @Override
    public int getDataLen() {
        return dataLen;
    }
    
    /**
     * Длина даных
     * @param len длина данных
     */
    public void setDataLen(int len) {
        dataLen = len;
    }
    
    protected byte hasData = 0;
    
    /**
     * Истина - если тут есть данные
     * @return true - данные
     */
    @Override
    public boolean isHasData() {
        // Only the exact byte 1 counts as true; any other byte read from the buffer means no data.
        return hasData==1;
    }
    
    /**
     * Истина - если тут есть данные
     * @param has true - данные
     */
    public void setHasData(boolean has){
        hasData = has ? (byte)1 : (byte)0;
    }
    
    /**
     * -1 marks a head that has not been read or numbered yet.
     */
    protected long scn = -1;
    
    /**
     * Возвращает SCN блока
     * @return SCN
     */
    @Override
    public long getSCN(){
        return scn;
    }

    /**
     * Устанавливает SCN блока
     * @param number SCN
     */
    public void setSCN(long number){
        scn = number;
    }

    protected int position = -1;

    /**
     * Позиция блока
     * @return позиция блока 
     */
    @Override
    public int getPosition(){
        return position;
    }
    
    /**
     * Позиция блока
     * @param position позиция блока
     */
    public void setPosition(int position){
        this.position = position;
    }
    
    /**
     * Чтение данных в голову блока
     * @param buff буфер данных
     * @param position позиция головы блока
     * @return данные о голове блока
     */
    public static MutableBlockHead read(MappedByteBuffer buff, int position){
        if( buff == null )throw new IllegalArgumentException("buff==null");
        if( position<0 )throw new IllegalArgumentException("position<0");
        
        MutableBlockHead h = new MutableBlockHead();
        h.position = position;

        // Moves the buffer's shared cursor, so concurrent use of one buffer from several threads
        // would interleave reads and writes.
        buff.position(position);
        // Field order SCN (8), hasData (1), dataLen (4) must match write() byte for byte; together
        // they make blockHeadSize = 13.
        h.scn = buff.getLong();
        h.hasData = buff.get();
        h.dataLen = buff.getInt();
        logFine("Прочитан блок, позиция={0}, номер={1}, есть данные={2}, длина блока={3}", 
            h.position, h.scn, h.hasData, h.dataLen);
        
        return h;
    }
    
    /**
     * Запись данных головы блока в буфер
     * @param buff буфер данных
     */
    public void write(MappedByteBuffer buff ){
        if( buff == null )throw new IllegalArgumentException("buff==null");
        // position is -1 unless set or read, and a negative position makes buff.position throw
        // IllegalArgumentException.
        buff.position(position);
        // Same order as read(): any change here must be mirrored there and in blockHeadSize.
        buff.putLong(scn);
        buff.put(hasData);
        buff.putInt(dataLen);
        logFine("Записан блок, позиция={0}, номер={1}, есть данные={2}, длина блока={3}", 
            position, scn, hasData, dataLen);
    }
    
    /**
     * Читает данные блока
     * @param buff буфер
     * @return данные блока
     */
    public byte[] readData(MappedByteBuffer buff){
        if( buff == null )throw new IllegalArgumentException("buff==null");
        
        // Data starts right after the 13-byte head, e.g. a block at position 100 has data from 100
        // to 112 and payload from 113 onward.
        buff.position( position + blockHeadSize );
        // If dataLen is still -1 (never set), creating the array throws
        // NegativeArraySizeException, so read or set the head before calling this.
        byte[] data = new byte[dataLen];
        buff.get(data, 0, data.length);
        return data;
    }

    /**
     * Записывает данные блока
     * @param buff буфер
     * @param data данные
     */
    public void writeData(MappedByteBuffer buff, byte[] data){
        if( buff == null )throw new IllegalArgumentException("buff==null");
        if( data == null )throw new IllegalArgumentException("data==null");
        // The data must be exactly dataLen bytes, so the payload never overruns into whatever
        // follows the block; set dataLen first, then write the data.
        if( data.length<dataLen )throw new IllegalArgumentException(
                "data.length ("+data.length+") < dataLen ("+dataLen+")"
        );
        if( data.length>dataLen )throw new IllegalArgumentException(
                "data.length ("+data.length+") > dataLen ("+dataLen+")"
        );
        
        buff.position( position + blockHeadSize );
        buff.put(data);
    }
}
