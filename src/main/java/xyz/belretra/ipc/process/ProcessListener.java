package xyz.belretra.ipc.process;

/**
 * Слушатель событий процесса
 */
public interface ProcessListener {
    /**
     * Данный метод вызывается обьектом процесса или диспатчером
     * при появления события
     * @param event Событие
     */
    public void processEvent( ProcessEvent event );
}
