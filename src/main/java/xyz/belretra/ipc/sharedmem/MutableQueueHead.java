package xyz.belretra.ipc.sharedmem;

import java.nio.MappedByteBuffer;

/**
 * Голова очереди в позиции 0 буфера: SCN (8 байт), кол-во блоков (4 байта)
 */
public class MutableQueueHead 
{
    protected long scn = 0;
    
    /**
     * Возвращает SCN очереди
     * @return SCN
     */
    public long getSCN(){
        return scn;
    }
    
    /**
     * Устанавливает SCN очереди
     * @param number SCN
     */
    public void setSCN(long number){
        scn = number;
    }
    
    protected int blockCount = 0;
    
    /**
     * Кол-во блоков в очереди
     * @return кол-во блоков
     */
    public int getBlockCount(){
        return blockCount;
    }
    
    /**
     * Кол-во блоков в очереди
     * @param count кол-во блоков
     */
    public void setBlockCount(int count){
        blockCount = count;
    }
    
    /**
     * Чтение головы очереди
     * @param buff буфер данных
     * @return голова очереди
     */
    public static MutableQueueHead read(MappedByteBuffer buff){
        if( buff == null )throw new IllegalArgumentException("buff==null");
        
        MutableQueueHead h = new MutableQueueHead();
        buff.position(0);
        h.scn = buff.getLong();
        h.blockCount = buff.getInt();
        return h;
    }
    
    /**
     * Запись головы очереди в буфер
     * @param buff буфер данных
     */
    public void write(MappedByteBuffer buff){
        if( buff == null )throw new IllegalArgumentException("buff==null");
        buff.position(0);
        buff.putLong(scn);
        buff.putInt(blockCount);
    }
}
