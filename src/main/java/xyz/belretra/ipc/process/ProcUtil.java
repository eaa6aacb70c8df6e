package xyz.belretra.ipc.process;

import java.beans.ExceptionListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Queue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Утильные иструменты для работы с процессами
 */
public class ProcUtil {
    /**
     * Запускает выполнения внешней программы.
     * @param command Строка содержащая команду
     * @return Ссылка на процесс
     * @throws IOException Ошибка ввода-вывода
     */
    public static Process exec( String command ) throws IOException 
    {
        // The single string is split into words on whitespace by Runtime.exec, with no shell
        // quoting, so an argument containing spaces needs the array overload.
        return Runtime.getRuntime().exec(command);
    }

    /**
     * Запускает выполнения внешней программы.
     * @param cmdarray Массив параметров запускаемой программы
     * @return Ссылка на процесс
     * @throws IOException Ошибка ввода-вывода
     */
    public static Process exec( String[] cmdarray ) throws IOException 
    {
        return Runtime.getRuntime().exec(cmdarray);
    }

    /**
     * Запускает выполнения внешней программы.
     * @param command Строка содержащая команду
     * @param envp Массив переменных среды
     * @return Ссылка на процесс
     * @throws IOException Ошибка ввода-вывода
     */
    public static Process exec( String command, String[] envp ) throws IOException 
    {
        return Runtime.getRuntime().exec(command, envp);
    }

    /**
     * Запускает выполнения внешней программы.
     * @param cmdarray Массив параметров запускаемой программы
     * @param envp Массив переменных среды
     * @return Ссылка на процесс
     * @throws IOException Ошибка ввода-вывода
     */
    public static Process exec( String[] cmdarray, String[] envp ) throws IOException 
    {
        return Runtime.getRuntime().exec(cmdarray, envp);
    }

    /**
     * Запускает выполнения внешней программы.
     * @param command Строка содержащая команду
     * @param envp Массив переменных среды
     * @param dir Рабочая директория (cwd)
     * @return Ссылка на процесс
     * @throws IOException Ошибка ввода-вывода
     */
    public static Process exec( String command, String[] envp, File dir ) throws IOException 
    {
        return Runtime.getRuntime().exec(command, envp, dir);
    }

    /**
     * Запускает выполнения внешней программы.
     * @param cmdarray Массив параметров запускаемой программы
     * @param envp Массив переменных среды
     * @param dir Рабочая директория (cwd)
     * @return Ссылка на процесс
     * @throws IOException Ошибка ввода-вывода
     */
    public static Process exec( String[] cmdarray, String[] envp, File dir ) throws IOException 
    {
        return Runtime.getRuntime().exec(cmdarray, envp, dir);
    }
    
    //<editor-fold defaultstate="collapsed" desc="ExceptionListener implementation">
    private static ArrayList<java.beans.ExceptionListener> exlisteners = new ArrayList<java.beans.ExceptionListener>();

    /**
     * Null listeners are ignored here, so fireException never has to check entries for null.
     */
    public static void addExceptionListenr(ExceptionListener listener) 
    {
        if( listener==null ) return;
        exlisteners.add(listener);
    }

    public static void removeExceptionListener(ExceptionListener listener) 
    {
        exlisteners.remove(listener);
    }

    protected static void fireException( Exception exception )
    {
        // With no listeners registered the exception is logged instead.
        if( exlisteners!=null && !exlisteners.isEmpty() )
        {
            // Iterates over a copy, so a listener may add or remove listeners while being
            // notified.
            for( ExceptionListener elel : exlisteners.toArray(new ExceptionListener[]{}) )
            {
                elel.exceptionThrown(exception);
            }
        } else {
            Logger.getLogger(ProcUtil.class.getName()).log(Level.SEVERE,null,exception);
        }
    }
    //</editor-fold>    
    
    private static final int OUTPUTBUFFER =1024;
    private static final int MIN_OUTPUTBUFFER =1;
    private static final int ERRORSBUFFER=1024;
    private static final int MIN_ERRORSBUFFER =1;
    private static final long WAITRDOUTPUT=  0;
    private static final long MIN_WAITRDOUTPUT = 0;
    private static final long WAITRDERRORS = 0;
    private static final long MIN_WAITRDERRORS=0;
    
    /**
     * Grace period (ms) after the process ends so the reader threads can pick up the last bytes
     * before they are told to stop.
     */
    private static final long WAIT_THREAD_AFTERTERM=30;
    
    private static final long REPEAT_CHECK_WND =200;
    private static final long MIN_REPEAT_CHECK_WND = 10;
    
    private static final long DEFMAX_EXECPROC_TIME=0;
    private static final long MIN_MAX_EXECPROC_TIME=0;
    
    private static Charset inputCharset;
    private static Charset outputCharset;
    private static Charset errorsCharset;
    private static Charset defaultCharset;
    private static Long maxExecuteProcessTime;
    private static Long repeatCheckWindow;
    private static Long waitReadOutputWindow;
    private static Long waitReadErrorsWindow;
    private static Integer outputBufferLength;
    private static Integer errorsBufferLength;
    private static Boolean unionOutputAndErrors;
    
    static {
        inputCharset = null;
        outputCharset = null;
        errorsCharset = null;
        defaultCharset = null;
        maxExecuteProcessTime = DEFMAX_EXECPROC_TIME;
        repeatCheckWindow = REPEAT_CHECK_WND;
        waitReadOutputWindow = WAITRDOUTPUT;
        waitReadErrorsWindow = WAITRDERRORS;
        outputBufferLength = OUTPUTBUFFER;
        errorsBufferLength = ERRORSBUFFER;        
        unionOutputAndErrors = false;
    }

    /**
     * Кодировка по умолчанию
     * @return Кодировка по умолчанию
     */
    public static Charset getDefaultCharset() {
        // Caches the platform charset on first use; a later setDefaultCharset(null) makes it
        // resolve again.
        if( defaultCharset==null ) defaultCharset = Charset.defaultCharset();
        return defaultCharset;
    }

    /**
     * Кодировка по умолчанию
     * @param aDefaultCharset Кодировка по умолчанию
     */
    public static void setDefaultCharset(Charset aDefaultCharset) {
        defaultCharset = aDefaultCharset;
    }

    /**
     * Длина внутреннего буфера для чтения потока ошибок
     * @return Длина внутреннего буфера для чтения потока ошибок
     */
    public static Integer getErrorsBufferLength() {
        if( errorsBufferLength==null ) errorsBufferLength = ERRORSBUFFER;
        return errorsBufferLength;
    }

    /**
     * Длина внутреннего буфера для чтения потока ошибок
     * @param aErrorsBufferLength Длина внутреннего буфера для чтения потока ошибок
     */
    public static void setErrorsBufferLength(Integer aErrorsBufferLength) {
        // Values below the minimum are raised to it; null is stored as is and the getter then
        // restores the default 1024.
        if( aErrorsBufferLength!=null ){
            if( aErrorsBufferLength < MIN_ERRORSBUFFER )aErrorsBufferLength = MIN_ERRORSBUFFER;
        }
        errorsBufferLength = aErrorsBufferLength;
    }

    /**
     * Кодировка используемая при чтении из потока ошибок
     * @return Кодировка используемая при чтении из потока ошибок
     */
    public static Charset getErrorsCharset() {
        // Falls back to the default charset and caches it, so a later change of the default
        // charset does not affect an errors charset resolved earlier.
        if( errorsCharset==null )errorsCharset = getDefaultCharset();
        return errorsCharset;
    }

    /**
     * Кодировка используемая при чтении из потока ошибок
     * @param aErrorsCharset Кодировка используемая при чтении из потока ошибок
     */
    public static void setErrorsCharset(Charset aErrorsCharset) {
        errorsCharset = aErrorsCharset;
    }

    /**
     * Кодировка используемая при записи во входной поток внешней программы
     * @return Кодировка используемая при записи во входной поток внешней программы
     */
    public static Charset getInputCharset() {
        if( inputCharset==null )inputCharset = getDefaultCharset();
        return inputCharset;
    }

    /**
     * Кодировка используемая при записи во входной поток внешней программы
     * @param aInputCharset Кодировка используемая при записи во входной поток внешней программы
     */
    public static void setInputCharset(Charset aInputCharset) {
        inputCharset = aInputCharset;
    }

    /**
     * Максимальное время выполнения процесса
     * @return Максимальное время выполнения процесса
     */
    public static Long getMaxExecuteProcessTime() {
        if( maxExecuteProcessTime==null )maxExecuteProcessTime = DEFMAX_EXECPROC_TIME;
        return maxExecuteProcessTime;
    }

    /**
     * Максимальное время выполнения процесса
     * @param aMaxExecuteProcessTime Максимальное время выполнения процесса
     */
    public static void setMaxExecuteProcessTime(Long aMaxExecuteProcessTime) {
        if( aMaxExecuteProcessTime!=null ){
            // Negative values become 0, and 0 means no time limit in execQuery.
            if( aMaxExecuteProcessTime < MIN_MAX_EXECPROC_TIME )aMaxExecuteProcessTime = MIN_MAX_EXECPROC_TIME;
        }
        maxExecuteProcessTime = aMaxExecuteProcessTime;
    }

    /**
     * Длина выходного буфера, в который собирается выходной поток внешней программы
     * @return Длина выходного буфера, в который собирается выходной поток внешней программы
     */
    public static Integer getOutputBufferLength() {
        if( outputBufferLength==null )outputBufferLength = OUTPUTBUFFER;
        return outputBufferLength;
    }

    /**
     * Длина выходного буфера, в который собирается выходной поток внешней программы
     * @param aOutputBufferLength Длина выходного буфера, в который собирается выходной поток внешней программы
     */
    public static void setOutputBufferLength(Integer aOutputBufferLength) {
        if( aOutputBufferLength!=null ){
            if( aOutputBufferLength < MIN_OUTPUTBUFFER )aOutputBufferLength = MIN_OUTPUTBUFFER;
        }
        outputBufferLength = aOutputBufferLength;
    }

    /**
     * Кодировка выходного потока внешней программы
     * @return Кодировка выходного потока внешней программы
     */
    public static Charset getOutputCharset() {
        if( outputCharset==null )outputCharset = getDefaultCharset();
        return outputCharset;
    }

    /**
     * Кодировка выходного потока внешней программы
     * @param aOutputCharset Кодировка выходного потока внешней программы
     */
    public static void setOutputCharset(Charset aOutputCharset) {
        outputCharset = aOutputCharset;
    }
    
    /**
     * Время (мс) ожидания каждого тика в цикле проверки состояния процесса
     * @return Время (мс) ожидания каждого тика в цикле проверки состояния процесса
     */
    public static Long getRepeatCheckWindow() {
        if( repeatCheckWindow==null )repeatCheckWindow = REPEAT_CHECK_WND;
        return repeatCheckWindow;
    }

    /**
     * Время (мс) ожидания каждого тика в цикле проверки состояния процесса
     * @param aRepeatCheckWindow Время (мс) ожидания каждого тика в цикле проверки состояния процесса
     */
    public static void setRepeatCheckWindow(Long aRepeatCheckWindow) {
        if( aRepeatCheckWindow!=null ){
            // Raised to at least 10 ms; execQuery separately enforces a floor of 5 ms.
            if( aRepeatCheckWindow < MIN_REPEAT_CHECK_WND )aRepeatCheckWindow = MIN_REPEAT_CHECK_WND;
        }
        repeatCheckWindow = aRepeatCheckWindow;
    }
    
    /**
     * Объединять или нет потоки вывода и ошибок
     * @return Объединять или нет потоки вывода и ошибок
     */
    public static Boolean getUnionOutputAndErrors() {
        if( unionOutputAndErrors==null )unionOutputAndErrors = false;
        return unionOutputAndErrors;
    }

    /**
     * Объединять или нет потоки вывода и ошибок
     * @param aUnionOutputAndErrors Объединять или нет потоки вывода и ошибок
     */
    public static void setUnionOutputAndErrors(Boolean aUnionOutputAndErrors) {
        unionOutputAndErrors = aUnionOutputAndErrors;
    }
    
    /**
     * Время ожидания между чтением потока ошибок процесса (мс)
     * @return Время ожидания между чтением потока ошибок процесса (мс)
     */
    public static Long getWaitReadErrorsWindow() {
        if( waitReadErrorsWindow==null )waitReadErrorsWindow = WAITRDERRORS;
        return waitReadErrorsWindow;
    }

    /**
     * Время ожидания между чтением потока ошибок процесса (мс)
     * @param aWaitReadErrorsWindow Время ожидания между чтением потока ошибок процесса (мс)
     */
    public static void setWaitReadErrorsWindow(Long aWaitReadErrorsWindow) {
        if( aWaitReadErrorsWindow!=null ){
            if( aWaitReadErrorsWindow < MIN_WAITRDERRORS )aWaitReadErrorsWindow = MIN_WAITRDERRORS;
        }
        waitReadErrorsWindow = aWaitReadErrorsWindow;
    }

    /**
     * Время ожидания между чтением потока stdout (мс)
     * @return Время ожидания между чтением потока stdout (мс)
     */
    public static Long getWaitReadOutputWindow() {
        if( waitReadOutputWindow==null )waitReadOutputWindow = WAITRDOUTPUT;
        return waitReadOutputWindow;
    }

    /**
     * Время ожидания между чтением потока stdout (мс)
     * @param aWaitReadOutputWindow Время ожидания между чтением потока stdout (мс)
     */
    public static void setWaitReadOutputWindow(Long aWaitReadOutputWindow) {
        if( aWaitReadOutputWindow!=null ){
            if( aWaitReadOutputWindow < MIN_WAITRDOUTPUT )aWaitReadOutputWindow = MIN_WAITRDOUTPUT;
        }
        waitReadOutputWindow = aWaitReadOutputWindow;
    }
    
    /**
     * Загрузочный метод 
     * @param command Команда
     * @return Результат работы внешней программы
     * @throws IOException Ошибка ввода вывода
     */
    public static ProcessResult execQuery( String command ) throws IOException
    {
        return execQuery(command, null, null);
    }

    /**
     * Загрузочный метод 
     * @param command Команда
     * @param env Окружение
     * @param workdir  Рабочая папка (cwd)
     * @return Результат работы внешней программы
     * @throws IOException Ошибка ввода вывода
     */
    public static ProcessResult execQuery( String command, String[] env, File workdir ) throws IOException
    {
        return execQuery(command, env, workdir, getMaxExecuteProcessTime(),null);
    }

    /**
     * Загрузочный метод 
     * @param command Команда
     * @param env Окружение
     * @param workdir Рабочая папка (cwd)
     * @param procInput Входной поток
     * @return Результат работы внешней программы
     * @throws IOException Ошибка ввода-вывода
     */
    public static ProcessResult execQuery( String command, String[] env, File workdir, String procInput ) throws IOException
    {
        return execQuery(command, env, workdir, getMaxExecuteProcessTime(),procInput);
    }
    
    /**
     * Загрузочный метод 
     * @param command Команда
     * @param env Окружение
     * @param workdir Рабочая папка (cwd)
     * @param maxExecProcMSec Максимальное время выполнения
     * @param procInput Входной поток
     * @return Результат работы внешней программы
     * @throws IOException Ошибка ввода-вывода
     */
    public static ProcessResult execQuery(
        String command, String[] env, File workdir, 
        long maxExecProcMSec, String procInput 
        ) throws IOException
    {
        return execQuery(
            command,env,workdir,
            maxExecProcMSec,procInput,
            getInputCharset(),getOutputCharset(),getOutputBufferLength(), getWaitReadOutputWindow(),
            getErrorsCharset(),getErrorsBufferLength(), getWaitReadErrorsWindow()
            );
    }
    
    /**
     * Загрузочный метод 
     * @param command Команда
     * @param env Окружение
     * @param workdir Рабочая папка (cwd)
     * @param maxExecProcMSec Максимальное время выполнения
     * @param procInput Входной поток
     * @param inStreamCS Кодировка используемая для записи во входной поток внешней программы
     * @param outStreamCS Кодировка выходного потока
     * @param soutBufferLength Длина выходного буфера (stdout)
     * @param waitReadSOutMSec Время ожидания между чтения потока stdout
     * @param errorStreamCS Кодировка потока ошибок (stderr)
     * @param serrBufferLength Длина буфера ошибок (stderr)
     * @param waitReadSErrMSec Время ожидания между чтениями из потока ошибок
     * @return Результат работы внешней программы
     * @throws IOException Ошибка ввода-вывода
     */
    public static ProcessResult execQuery(
        String command, String[] env, File workdir, 
        long maxExecProcMSec, String procInput,
        Charset inStreamCS, Charset outStreamCS, int soutBufferLength, long waitReadSOutMSec,
        Charset errorStreamCS, int serrBufferLength, long waitReadSErrMSec
        ) throws IOException
    {
        // Null charsets fall back to the platform charset, not to the getDefaultCharset setting.
        Charset defCS = Charset.defaultCharset();
        
        long waitWndProcMSec = getRepeatCheckWindow();
        
        if( errorStreamCS==null ) errorStreamCS = defCS;
        if( outStreamCS==null ) outStreamCS = defCS;
        if( inStreamCS==null ) inStreamCS = defCS;
        
        // Minimum poll interval is 5 ms, which keeps the check loop from spinning.
        if( waitWndProcMSec<=5 ) waitWndProcMSec = 5;
        if( waitReadSOutMSec <MIN_WAITRDOUTPUT ) waitReadSOutMSec = MIN_WAITRDOUTPUT;
        if( waitReadSErrMSec <MIN_WAITRDERRORS ) waitReadSErrMSec = MIN_WAITRDERRORS;
        
        if( soutBufferLength<=MIN_OUTPUTBUFFER ) soutBufferLength = MIN_OUTPUTBUFFER;
        if( serrBufferLength<=MIN_ERRORSBUFFER ) serrBufferLength = MIN_ERRORSBUFFER;
        
        // maxExecProcMSec of 0 or less means wait for the process with no time limit.
        boolean infinitive = maxExecProcMSec <= 0;
        
        return _execProc(
            exec(command,env,workdir),
            maxExecProcMSec,waitWndProcMSec,
            infinitive,procInput,inStreamCS,outStreamCS,
            soutBufferLength,waitReadSOutMSec,
            errorStreamCS,serrBufferLength,waitReadSErrMSec
            );        
    }

    /**
     * Запускает выполнение внешней программы с заданным входным потоком
     * @param proc Внешняя программа
     * @param maxExecProcMSec Максимальное время выполнения
     * @param waitWndProcMSec Время ожидания при проверке процесса на статус terminated
     * @param infinitve Бесконечное время ожидания?
     * @param procInput Входной поток, если null - во входной поток ничего не пишется
     * @param inStreamCS Кодировка используемая для записи во входной поток внешней программы
     * @param outStreamCS Кодировка выходного потока
     * @param soutBufferLength Длина выходного буфера (stdout)
     * @param waitReadSOutMSec Время ожидания между чтением потока stdout
     * @param errorStreamCS Кодировка потока ошибок (stderr)
     * @param serrBufferLength Длина буфера ошибок (stderr)
     * @param waitReadSErrMSec Время ожидания между чтениями из потока ошибок
     * @return результат с данными
     */
    private static ProcessResult _execProc(
            Process proc, long maxExecProcMSec, long waitWndProcMSec, 
            boolean infinitve, String procInput,
            Charset inStreamCS, Charset outStreamCS, int soutBufferLength, long waitReadSOutMSec,
            Charset errorStreamCS, int serrBufferLength, long waitReadSErrMSec
            )
    {
        // Chunks read by both reader threads are queued as jobs and applied only on this thread,
        // so the StringBuilders are touched by one thread only.
        int exitCode = 0;
        Queue<Runnable> processResultJobsQueue = new ArrayDeque<Runnable>();
        
        Date startDate = new Date();
        
        //<editor-fold defaultstate="collapsed" desc="STDOUT">
        final StringBuilder stdoutBuilder = new StringBuilder();
        SyncFlag flagStopReadStd = new SyncFlag(false);
        final InputStream stdStream = proc.getInputStream();
        Runnable readStdOutRun = createStdReader(stdStream, outStreamCS, 
                soutBufferLength, 
                stdoutBuilder, processResultJobsQueue, waitReadSOutMSec, flagStopReadStd);

        // Daemon threads keep a reader blocked on a stream from holding the JVM open.
        Thread readStdOutThread = new Thread(readStdOutRun);
        readStdOutThread.setDaemon(true);
        //</editor-fold>
        
        //<editor-fold defaultstate="collapsed" desc="STDERR">
        final StringBuilder stderrBuilder = new StringBuilder();
        SyncFlag flagStopReadErr = new SyncFlag(false);
        final InputStream stderStream = proc.getErrorStream();
        Runnable readErrorRun = createStdReader(stderStream, errorStreamCS, 
                serrBufferLength, 
                getUnionOutputAndErrors() ? stdoutBuilder : stderrBuilder, 
                processResultJobsQueue, waitReadSErrMSec, flagStopReadErr);

        Thread readErrorThread = new Thread(readErrorRun);
        readErrorThread.setDaemon(true);
        //</editor-fold>

        readStdOutThread.start();
        readErrorThread.start();

        // Input is written only after both readers have started; otherwise a child that fills its
        // output pipe before reading stdin could block both sides.
        writeProcessInput(procInput, proc, inStreamCS);
        
        // With a time limit, the state is polled every waitWndProcMSec instead of blocking in
        // waitFor.
        if( !infinitve )
        {
            //<editor-fold defaultstate="collapsed" desc="Цикл проверки теминания процесса">
            PROC_FINISH_CHECK:
            while(true)
            {
                executeQueueJobs(processResultJobsQueue);

                try {
                    // exitValue throws IllegalThreadStateException while the process is still
                    // running, and that exception drives the polling loop.
                    exitCode = proc.exitValue();

                    break PROC_FINISH_CHECK;
                } catch( IllegalThreadStateException ex ){
                    Date currDate = new Date();
                    long executeMSec = currDate.getTime() - startDate.getTime();
                    // A process still running past the limit is destroyed and ends with exitCode
                    // -1; the output read so far is kept.
                    if( executeMSec>maxExecProcMSec ){
                        proc.destroy();
                        exitCode = -1;
                        break PROC_FINISH_CHECK;
                    }

                    try {
                        Thread.sleep(waitWndProcMSec);
                    } catch (InterruptedException ex1) {
                        fireException(ex1);
                        
                        proc.destroy();
                        exitCode = -1;
                        
                        break PROC_FINISH_CHECK;
                    }
                }
            }
            //</editor-fold>
        } else {
            try {
                exitCode = proc.waitFor();
            } catch (InterruptedException ex) {
                fireException(ex);
                
                proc.destroy();
                exitCode = -1;
            }
        }
        
        try { 
            Thread.sleep(WAIT_THREAD_AFTERTERM); 
        } catch( InterruptedException ex){
            fireException(ex);
        }
        

        Date endDate = new Date();

        // Each reader is given up to ten times its read wait, and at least 300 ms, to stop, then
        // it is forcibly stopped.
        stopStdRead(flagStopReadStd, waitReadSOutMSec, readStdOutThread);
        
        stopStdRead(flagStopReadErr, waitReadSErrMSec, readErrorThread);

        // A final drain picks up chunks queued after the last loop iteration.
        executeQueueJobs(processResultJobsQueue);
        
        ProcessResult result = new ProcessResult(
                stdoutBuilder.toString(), stderrBuilder.toString(), exitCode, startDate, endDate);
        return result;
    }

    /**
     * Builds a reader that decodes the stream in chunks of bufferLength chars and queues each
     * chunk as an append job to reciver.
     */
    private static Runnable createStdReader(
            final InputStream stdStream, 
            final Charset stdStreamCS, 
            final int bufferLength, 
            final StringBuilder reciver, 
            final Queue<Runnable> processResultJobsQueue, 
            final long waitMSec,
            final SyncFlag flagStop)
    {
        Runnable readStdOutRun = new Runnable() {
            public void run() {
                InputStreamReader reader = new InputStreamReader(stdStream, stdStreamCS);
                final char [] buff = new char[bufferLength];
                
                READ_STD:
                while(true){
                    try {
                        boolean stop = flagStop.value();
                        // The stop flag ends the reader once neither the stream nor the reader
                        // holds bytes, so output written before the process ended is kept.
                        if( stop && stdStream.available()==0 && !reader.ready() ) break READ_STD;
                        
                        // With a positive wait, the reader sleeps instead of blocking in read
                        // while neither the stream nor the reader's own buffer holds bytes, so
                        // the stop flag keeps being checked.
                        if( waitMSec>0 ){
                            int co = stdStream.available();
                            if( co==0 && !reader.ready() ){
                                try {
                                    Thread.sleep(waitMSec);
                                    continue READ_STD;
                                } catch( InterruptedException ex){
                                    fireException(ex);
                                    break READ_STD;
                                }
                            }
                        }

                        int readedCount = reader.read(buff);
                        // End of stream ends the reader without waiting for the stop flag.
                        if( readedCount<0 ) break READ_STD;
                        if( readedCount==0 ) continue READ_STD;

                        final String readedString = new String(buff, 0, readedCount);
                        Runnable addReadTask = new Runnable() {
                            public void run() {
                                reciver.append(readedString);
                            }
                        };
                        synchronized( processResultJobsQueue ){
                            processResultJobsQueue.add(addReadTask);
                        }
                    } catch (IOException ex) {
                        // An IOException is reported once and ends the reader.
                        fireException(ex);
                        break READ_STD;
                    }
                }//read stdout cycle
                
                if( reader!=null ){
                    try {
                        reader.close();
                    } catch (IOException ex) {
                        fireException(ex);
                    }
                }
            }
        };
        return readStdOutRun;
    }

    private static void executeQueueJobs(Queue<Runnable> processResultJobsQueue)
    {
        // Holds the queue lock during the whole drain, so readers block on add until it finishes.
        synchronized( processResultJobsQueue ){
            Runnable procResJob = null;
            EXECUTE_QUEU_JOBS:
            while(true){
                procResJob = processResultJobsQueue.poll();
                if( procResJob==null ) break EXECUTE_QUEU_JOBS;
                procResJob.run();
            }
        }
    }

    private static void stopStdRead(SyncFlag flagStopReadStd, long waitReadSOutMSec, Thread readStdOutThread) {
        flagStopReadStd.value(true);
        Date beginReadStopDate = new Date();
        STOP_READ_OUT:
        while(true){
            Date nowReadStopDate = new Date();
            long waitStopTime = nowReadStopDate.getTime()-beginReadStopDate.getTime();
            // Example: a read wait of 20 ms gives the thread 200 ms to exit before Thread.stop. A
            // shorter wait, 0 included, counts as WAIT_THREAD_AFTERTERM, so a reader blocked in read
            // gets 300 ms to take the rest of the output.
            if( waitStopTime >= Math.max(waitReadSOutMSec, WAIT_THREAD_AFTERTERM)*10 ){
                readStdOutThread.stop();
                break STOP_READ_OUT;
            } else {
                if( !readStdOutThread.isAlive() ){
                    break STOP_READ_OUT;
                } else {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException ex) {
                        fireException(ex);
                        readStdOutThread.stop();
                    }
                }
            }
        }//readOutThread stop wait cycle
    }
    
    private static void writeProcessInput(String procInput, Process proc, Charset inStreamCS)
    {
        //<editor-fold defaultstate="collapsed" desc="Пишем кой-чего во входной поток">
        if( procInput!=null ){
            // Closing the writer closes the child's stdin, which signals end of input; a null
            // procInput leaves stdin open.
            OutputStreamWriter osw = null;
            try {
                osw = new OutputStreamWriter(proc.getOutputStream(),inStreamCS);
                osw.write(procInput);
            } catch (IOException ex) {
                fireException(ex);
            } finally {
                if( osw!=null ){
                    try {
                        osw.close();
                    } catch (IOException ex) {
                        fireException(ex);
                    }
                    osw = null;
                }
            }
        }
        //</editor-fold>
    }
    
    /**
     * Polls every 20 ms until the process exits, then sends a single terminated event, or ends
     * when exitFlag is set.
     */
    public static Thread runProcessExitListener(
        final Process proc, 
        final ProcessListener listener,
        final SyncFlag exitFlag)
    {
        if( proc==null )throw new IllegalArgumentException("proc == null");
        if( listener==null )throw new IllegalArgumentException("listener == null");
        if( exitFlag==null )throw new IllegalArgumentException("exitFlag == null");
        
        Runnable reader = new Runnable() {
            public void run() {
                while( true ){
                    boolean exit = exitFlag.value();
                    if( exit ) break;
                    
                    try {
                        int exitCode = proc.exitValue();
                        ProcessStateEvent event = new ProcessStateEvent(this, proc, ProcessState.terminated, exitCode);
                        listener.processEvent(event);
                        break;
                    } catch( IllegalThreadStateException e ){
                        try {
                            Thread.sleep(20);
                            continue;
                        } catch (InterruptedException ex) {
                            // After an interrupt the loop continues without sleeping, so it can
                            // spin until the process exits or the flag is set.
                            Logger.getLogger(ProcUtil.class.getName()).log(Level.SEVERE,null,ex);
                        }
                    }
                } //while    
            }
        };
        Thread thread = new Thread(reader);
        thread.setDaemon(true);
        thread.start();
        
        return thread;
    }
    
    public static Thread runProcessReaderListener(
        final Process proc, 
        final ProcessListener listener,
        final InputStream dataStream,
        final SyncFlag exitFlag
        )
    {
        return runProcessReaderListener(proc, listener, dataStream, 1024, exitFlag);
    }
    
    public static Thread runProcessReaderListener(
        final Process proc, 
        final ProcessListener listener,
        final InputStream dataStream,
        final int bufferSize,
        final SyncFlag exitFlag
        )
    {
        if( proc==null )throw new IllegalArgumentException("proc==null");
        if( listener==null )throw new IllegalArgumentException("listener==null");
        if( dataStream==null )throw new IllegalArgumentException("dataStream==null");
        if( exitFlag==null )throw new IllegalArgumentException("exitFlag==null");
        if( bufferSize<1 )throw new IllegalArgumentException("bufferSize<1");
        
        // A process that has already exited is rejected; exitValue throws
        // IllegalThreadStateException only while the process runs, and then the reader starts.
        try {
            proc.exitValue();
            throw new IllegalArgumentException("process not exists");
        } catch( IllegalThreadStateException e ){
            Runnable reader = new Runnable() {
                public void run() {
                    while(true){
                        boolean exit = exitFlag.value();
                        if( exit ) break;
                    
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException ex) {
                        Logger.getLogger(ProcUtil.class.getName()).log(Level.SEVERE,null,ex);
                    }                        
                    // A new buffer is allocated for each read, because the array is handed to the
                    // listener and must not be overwritten.
                    byte [] buff = new byte[bufferSize];
                    
                    try {
                        int readed = dataStream.read(buff);
                        if( readed==0 ) continue;
                        if( readed<0 ) break;
                        
                        if( readed>0 ){
                            // A short read is trimmed to its exact length; for example, 300 bytes
                            // read into a 1024 buffer give a 300-byte array.
                            if( readed<buff.length ){
                                byte [] nbuff = new byte[readed];
                                for( int i=0; i<readed; i++ ){
                                    nbuff[i] = buff[i];
                                }
                                
                                buff = nbuff;
                            }
                        }
                        
                        ProcessOutputEvent env = 
                            new ProcessOutputEvent(this, proc, buff);
                        listener.processEvent(env);
                    } catch (IOException ex) {
                        Logger.getLogger(ProcUtil.class.getName()).log(Level.SEVERE,null,ex);
                        break;
                    }
                    }//while
                }//run
            };
            
            Thread thread = new Thread(reader);
            thread.setDaemon(true);
            thread.start();
            return thread;
        }
    }
}
