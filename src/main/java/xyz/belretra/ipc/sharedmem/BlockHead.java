package xyz.belretra.ipc.sharedmem;

/**
 * Данные о блоке памяти
 */
public interface BlockHead {    
    /**
     * Длина даных
     * @return длина, или -1 - если не задана
     */
    public int getDataLen();
    
    /**
     * Истина - если тут есть данные
     * @return true - данные
     */
    public boolean isHasData();
    
    /**
     * Возвращает SCN блока
     * @return SCN
     */
    public long getSCN();
    
    /**
     * Позиция блока
     * @return позиция блока 
     */
    public int getPosition();
}
