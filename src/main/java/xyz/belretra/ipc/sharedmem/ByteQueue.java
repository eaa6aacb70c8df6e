/*
 * Implements a queue of byte blocks in a memory-mapped file shared between processes. Writers
 * store each byte array as one block, and a reader drains every pending block in SCN order,
 * marking each one free for reuse. The first 1024 file bytes hold a text header with the buffer
 * offset, length and MD5. The mapped region after it starts with a queue head (block count and
 * SCN) followed by contiguous blocks, each a header plus data. Every operation on the block list
 * takes an exclusive file lock on the queue head and rereads all block headers when the stored SCN
 * differs from the cached one, so changes made by other processes become visible. OutStream and
 * InStream wrap one queue as java.io streams.
 */
package xyz.belretra.ipc.sharedmem;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOError;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.locks.LockSupport;
import java.util.logging.Level;
import java.util.logging.Logger;

import xyz.belretra.collection.BasicPair;
import xyz.belretra.collection.Pair;
import xyz.belretra.fs.ByteSize;
import xyz.belretra.text.Text;
import xyz.belretra.text.template.BasicTemplate;

/**
 * Methods that touch the buffer or block list synchronize on the instance, which orders threads
 * within one JVM, while the head file lock orders processes.
 */
public class ByteQueue implements Closeable
{
    /**
     * Each helper fetches the class logger on every call and passes args as the {0}, {1}
     * parameters of the message pattern.
     */
    private static void logFine(String message, Object... args){
        Logger.getLogger(ByteQueue.class.getName()).log(Level.FINE, message, args);
    }
    private static void logFiner(String message, Object... args){
        Logger.getLogger(ByteQueue.class.getName()).log(Level.FINER, message, args);
    }
    private static void logException(Throwable ex){
        Logger.getLogger(ByteQueue.class.getName()).log(Level.SEVERE, null, ex);
    }
    private static void logInfo(String message, Object... args){
        Logger.getLogger(ByteQueue.class.getName()).log(Level.INFO, message, args);
    }
    private static void logWarning(String message, Object... args){
        Logger.getLogger(ByteQueue.class.getName()).log(Level.WARNING, message, args);
    }
    private static void logSevere(String message, Object... args){
        Logger.getLogger(ByteQueue.class.getName()).log(Level.SEVERE, message, args);
    }
    
    /**
     * Every write call becomes exactly one block, so writing bytes one at a time through
     * write(int) produces one single-byte block per byte.
     */
    public static class OutStream extends OutputStream {
        protected ByteQueue byteQueue = null;

        public OutStream(ByteQueue byteQueue) {
            if( byteQueue==null )throw new IllegalArgumentException("byteQueue==null");
            this.byteQueue = byteQueue;
        }

        public synchronized ByteQueue getByteQueue() {
            return byteQueue;
        }
        public synchronized boolean isClosed(){
            return byteQueue==null || byteQueue.isClosed();
        }
        
        /**
         * Closing the stream closes the shared queue too, so any InStream on the same queue
         * becomes closed; a second close returns at once because byteQueue is then null.
         */
        @Override
        public synchronized void close() throws IOException {
            if( byteQueue==null ){
                return;
            }
            if( !byteQueue.isClosed() ){
                byteQueue.close();
            }
            byteQueue = null;
        }

        /**
         * Nothing to flush, because writeBlock has already put the bytes into the mapped buffer by
         * the time write returns.
         */
        @Override
        public void flush() throws IOException {
        }

        @Override
        public synchronized void write(byte[] b) throws IOException {
            if( byteQueue==null )throw new IllegalStateException("closed");
            if( byteQueue.isClosed() )throw new IllegalStateException("closed");
            byteQueue.writeBlock(b);
        }

        @Override
        public synchronized void write(byte[] b, int off, int len) throws IOException {
            if( byteQueue==null )throw new IllegalStateException("closed");
            if( byteQueue.isClosed() )throw new IllegalStateException("closed");
            if( b==null )throw new IllegalArgumentException("b==null");
            byte aa[] = ( off>=0 && len>=0 && off+len<=b.length )
                    ? Arrays.copyOfRange(b, off, off+len)
                    : Arrays.copyOfRange(b, 0, b.length);
            byteQueue.writeBlock(aa);
        }

        @Override
        public synchronized void write(int b) throws IOException {
            if( byteQueue==null )throw new IllegalStateException("closed");
            if( byteQueue.isClosed() )throw new IllegalStateException("closed");
            byte ba[] = new byte[]{ (byte)b };
            byteQueue.writeBlock(ba);
        }
    }
    
    /**
     * When its local chunk is used up it calls readBlocks, which drains all pending blocks into
     * one array, and hands that array out across read calls; data holds the chunk and pointer the
     * next index to return.
     */
    public static class InStream extends InputStream {
        protected ByteQueue byteQueue = null;
        protected byte [] data = null;
        protected int pointer = 0;
        
        /**
         * Wait limit in milliseconds for readData; a negative value waits with no limit, otherwise
         * readData gives up once more than this many milliseconds pass without data.
         */
        protected int readTimeout = -1;

        public synchronized int getReadTimeout() {
            return readTimeout;
        }

        public synchronized void setReadTimeout(int readTimeout) {
            this.readTimeout = readTimeout;
        }
        
        public InStream(ByteQueue byteQueue) {
            if( byteQueue==null )throw new IllegalArgumentException("byteQueue==null");
            this.byteQueue = byteQueue;
        }

        public synchronized ByteQueue getByteQueue() {
            return byteQueue;
        }

        /**
         * Counts only the bytes left in the chunk already fetched and never polls the queue, so 0
         * does not mean the queue is empty.
         */
        @Override
        public synchronized int available() throws IOException {
            if( data==null )return 0;
            if( data.length<1 )return 0;
            
            int a = data.length - pointer;
            
            return a>=0 ? a : super.available();
        }

        public synchronized boolean isClosed(){
            return byteQueue==null || byteQueue.isClosed();
        }
        
        /**
         * Like OutStream.close, this closes the shared queue itself, not just this stream.
         */
        @Override
        public synchronized void close() throws IOException {
            if( byteQueue==null ){
                return;
            }
            if( !byteQueue.isClosed() ){
                byteQueue.close();
            }
            byteQueue = null;
        }

        @Override
        public synchronized boolean markSupported() {
            return false;
        }

        /**
         * Pause between empty polls in nanoseconds; the default 10000 is 10 microseconds. Zero
         * polls in a busy loop and a negative value yields the thread between polls.
         */
        protected long delay = 10*1000L; 

        public synchronized long getDelay() {
            return delay;
        }

        public synchronized void setDelay(long d) {
            this.delay = d;
        }
        
        /**
         * Polls until one readBlocks call returns a nonzero count, the timeout passes or the
         * thread is interrupted, and returns the collected bytes or null when none came; a -1 from
         * an I/O error also ends the loop and gives null.
         */
        protected synchronized byte [] readData(){
            if( byteQueue==null )throw new IllegalStateException("closed");
            if( byteQueue.isClosed() )throw new IllegalStateException("closed");            
            
            long t0 = System.currentTimeMillis();
            
            ByteArrayOutputStream ba = new ByteArrayOutputStream();
            while( true ){
                long co = byteQueue.readBlocks(ba);
                if( co==0 ){
                    long t1 = System.currentTimeMillis();
                    long tdiff = t1 - t0;
                    
                    if( readTimeout>=0 && tdiff>readTimeout ){
                        return null;
                    }
                    
                    if( delay<=0 ){
                        if( delay<0 ){
                            Thread.yield();
                        }
                        continue;
                    }
                    // Example: delay 2500000 gives milli 2 and nano 500000; the default 10000
                    // gives milli 0 and nano 10000.
                    int nano = (int)(delay%1000000L);
                    long milli = delay/1000000l;
                    try {
                        Thread.sleep(milli, nano);
                    } catch (InterruptedException ex) {
                        // Interrupt ends the wait and keeps the interrupt flag for the caller.
                        Thread.currentThread().interrupt();
                        break;
                    }
                }else{
                    break;
                }
            }
            return ba.size()>0 ? ba.toByteArray() : null;
        }

        /**
         * Returns at most the rest of one chunk per call: it fetches a chunk only when none is
         * left, copies min(len, bytes left), and returns -1 when readData yields nothing, so a
         * timeout looks like end of stream. Example: a 10-byte chunk read with len 4 gives 4, 4,
         * then 2.
         */
        @Override
        public synchronized int read(byte[] b, int off, int len) throws IOException {
            if (b == null) {
                throw new NullPointerException();
            } else if (off < 0 || len < 0 || len > b.length - off) {
                throw new IndexOutOfBoundsException();
            } else if (len == 0) {
                return 0;
            }
            
            while( true ){
                // An exhausted or out-of-range pointer counts as no chunk and triggers a fetch.
                if( data==null || data.length<=0 || data.length-pointer<=0 || pointer>=data.length || pointer<0 ){
                    data = readData();
                    pointer = 0;
                    if( data==null ){
                        return -1;
                    }
                    if( data.length<1 ){
                        return -1;
                    }
                }
                int dataCount = data.length - pointer;
                int readCount = dataCount;
                if( readCount>len )readCount = len;
                
                for( int i=0; i<readCount; i++ ){
                    b[off+i] = data[pointer+i];
                }
                
                pointer += readCount;
                // Dropping the finished chunk makes the next call poll the queue instead of
                // looking at leftovers.
                if( pointer>=data.length ){
                    data = null;
                    pointer = 0;
                }
                
                return readCount;
            }
        }

        /**
         * InputStream's version forwards to read(b, 0, b.length), so the rules of the method above
         * apply.
         */
        @Override
        public int read(byte[] b) throws IOException {
            return super.read(b);
        }

        /**
         * Returns the next chunk byte as 0..255, fetching a new chunk when the current one is used
         * up, and -1 after close or when readData returns nothing.
         */
        @Override
        public synchronized int read() throws IOException {

            if( byteQueue == null ){
                return -1;
            }
            
            if( data!=null && data.length>0 && data.length-pointer>0 ){
                // Masking with 0xFF turns negative byte values into 128..255 so they cannot be
                // confused with the -1 end marker.
                int b = data[pointer] & 0xFF;
                pointer++;
                return b;
            }
            
            data = readData();
            if( data==null ){
                return -1;
            }
            if( data.length<1 ){
                return -1;
            }
            pointer = 0;
            int b = data[pointer] & 0xFF;
            pointer++;
            return b;
        }
    }    
    
    /**
     * raFile and fchannel stay open from open until close; buff maps the file from buffOffset for
     * buffLength bytes, and isClosed tests only whether buff is null.
     */
    protected RandomAccessFile raFile = null;
    protected FileChannel fchannel = null;
    protected MappedByteBuffer buff = null;
    protected long buffOffset = 0;
    protected long buffLength = 0;
    /**
     * One-byte lock on file offset 0, held by the owner for the whole session.
     */
    protected FileLock ownerLock = null;    
    /**
     * head and blocks cache the queue head and the block headers in buffer order; they are current
     * only while the cached SCN equals the stored one.
     */
    protected MutableQueueHead head = null;
    protected List<MutableBlockHead> blocks = new ArrayList<MutableBlockHead>();
    
    /**
     * At least 64 KiB of buffer after the 1024-byte text header; open grows shorter files to this
     * length.
     */
    private long minFileLength(){
        return 64*1024 + mapOffset();
    }

    /**
     * File offset where the mapped buffer and the head lock region start; the bytes before it hold
     * the writeUTF header, and byte 0 is the owner lock byte.
     */
    private long mapOffset(){
        return 1024;
    }

    /**
     * Fixed switches, all three returning true, so the owner always writes the MD5 header on close
     * and checks it on open, and a failed check resets the headers.
     */
    private boolean writeBuffInfoOnClose(){
        return true;
    }
    private boolean checkBuffInfoOnOpen(){
        return true;
    }    
    
    private boolean resetHeadersOnFailCheck(){
        return true;
    }
    
    /**
     * Set only by checkBuffInfo, which runs only when this instance gets the owner lock.
     * Non-owners keep false and read the headers of the queue in use.
     */
    private boolean md5CheckSuccess = false;
    
    protected File file = null;

    public synchronized File getFile() {
        return file;
    }

    /**
     * Only allowed while closed; open(File) sets the file itself as well.
     */
    public synchronized void setFile(File file) {
        if( !isClosed() ){
            throw new IllegalStateException("ByteQueue is openned");
        }
        this.file = file;
    }
    
    public boolean hasOwnerLock(){
        return ownerLock!=null;
    }
    
    /**
     * Opens or creates the file, takes the owner lock if nobody holds it, grows the file to the
     * minimum length, maps everything past mapOffset, then resets or loads the block list. The
     * owner's checkBuffInfo runs before the file is grown and mapped, so it checks the buffer
     * exactly as the last close left it.
     */
    public synchronized void open(File file) throws IOException {
        if( file==null )throw new IllegalArgumentException("file==null");
        this.file = file;
        
        logFine("Открытие файла {0}", file);
        raFile = new RandomAccessFile(file, "rw");
        fchannel = raFile.getChannel();
        
        // -- file owner lock ------------------------        
        try {
            // tryLock returns null when another process holds byte 0, and throws
            // OverlappingFileLockException when this JVM does; either way this instance is not the
            // owner.
            ownerLock = fchannel.tryLock(0L, 1L, false);
        } catch( OverlappingFileLockException ex ){
            ownerLock = null;
        }
        if( ownerLock!=null ){
            logFine("Блокировка owner ({0}) установлена", ownerLock);
            
            if( checkBuffInfoOnOpen() )checkBuffInfo();
        }else{
            logFine("Блокировка owner не установлена, файл уже удерживается");
        }
        // -------------------------------------------

        long minLen = minFileLength();
        // Example: a new empty file has length 0, below 65536 + 1024, so it is set to 66560 bytes
        // and the buffer becomes 65536 bytes; longer files keep their length.
        long fileLength = raFile.length();
        if( fileLength < minLen && minLen >= 0 ){
            raFile.setLength(minLen);
            
            long oldLen = fileLength;
            fileLength = minLen;
            logFine("Файл расширен с {0} до {1}", new ByteSize(oldLen), new ByteSize(fileLength));
        }
        
        buffOffset = mapOffset();
        buffLength = fileLength - buffOffset;
        // The rest of the file is mapped once, and nothing in this class remaps it, so the buffer
        // size is fixed for the session.
        buff = fchannel.map(FileChannel.MapMode.READ_WRITE, buffOffset, buffLength);
        
        logFine("Файл {1} спроецирован в память, размер={0}", new ByteSize(buffLength).toString(), file);
        
        // The owner keeps the headers only when the stored MD5 matched the buffer contents; a
        // mismatch or a missing header wipes the block list. A non-owner joins the queue in use.
        if( ownerLock!=null && resetHeadersOnFailCheck() && !md5CheckSuccess ){
            resetHeaders();
        }else{
            readBlockHeaders();
        }
    }

    public synchronized boolean isClosed(){
        return buff==null;
    }
    
    /**
     * The owner first writes the offset, length and MD5 header under the head lock, so the next
     * owner can keep the blocks, and then releases its lock. Every instance then closes the file
     * and nulls buff, which marks it closed.
     */
    @Override
    public synchronized void close() throws IOException {
        if( ownerLock!=null && ownerLock.isValid() ){
            if( writeBuffInfoOnClose() ){
                FileLock lock = null;
                try{
                    lock = lockHead();
                    writeBuffInfo();
                }finally{
                    if( lock!=null )unlockHead(lock);
                }
            }
            
            String l = ownerLock.toString();
            ownerLock.release();
            ownerLock = null;
            
            logFine("Блокировка owner ({0}) снята", l);
        }
        
        if( fchannel!=null ){
            fchannel = null;
        }
        if( raFile!=null ){
            raFile.close();
            raFile = null;
        }
        buff = null;
    }
    
    /**
     * Reads the writeUTF header at offset 0, parses its key:value lines, and sets md5CheckSuccess
     * only when offset, length and MD5 are present, the file covers that range and the MD5 of
     * those bytes matches. Every other outcome, including an I/O error, leaves it false.
     */
    protected synchronized void checkBuffInfo(){
        if( raFile==null )return;
        
        //метод должен устанавливать md5CheckSuccess в true или false
        
        md5CheckSuccess = false;
        logFine("Проверка содержания файла");
        try {
            long fileSize = raFile.length();
            if( fileSize<2 ){
                logFine("Не могу прочесть заголовок, файл очень мал по размеру {0}", fileSize);
                return;
            }
            
            raFile.seek(0);
            
            // readUTF expects a two-byte length followed by modified UTF-8, as writeBuffInfo
            // writes. An IOException here is logged and counts as a failed check.
            String text = raFile.readUTF();
            if( text == null ){
                logFine("Нет заголовка");
                return;
            }
            
            long buf_off = -1;
            long buf_len = -1;
            String md5readText = null;
            
            String [] lines = Text.splitNewLines(text);
            for( String line : lines ){
                if( line.length()<1 )continue;
                if( !line.contains(":") )continue;
                
                // Splits at the first colon only, so a value may itself contain colons; a number
                // that does not parse leaves its field at -1, and the check returns below.
                String[] kv = line.split(":", 2);
                if( kv.length!=2 )continue;
                
                String key = kv[0];
                String val = kv[1];
                
                if( key.equalsIgnoreCase("buffer-offset") ){
                    try{
                        buf_off = Long.parseLong(val);
                    }catch( NumberFormatException e ){}
                }
                
                if( key.equalsIgnoreCase("buffer-length") ){
                    try{
                        buf_len = Long.parseLong(val);
                    }catch( NumberFormatException e ){}
                }
                
                if( key.equalsIgnoreCase("buffer-md5") ){
                    md5readText = val;
                }
            }
            
            logFine("Прочитан заголовок:\n"
                    + "buffer-offset:{0}\n"
                    + "buffer-length:{1}\n"
                    + "buffer-md5:{2}\n", buf_off, buf_len, md5readText);
            
            if( buf_len<0 )return;
            if( buf_off<0 )return;
            if( md5readText==null )return;
            
            // Example: offset 1024 and length 65536 need a file of at least 66560 bytes.
            if( fileSize<buf_off+buf_len ){
                logFine("размер файла меньше {0}, чем указанный буфер", fileSize);
                return;
            }
            
            MessageDigest md5 = MessageDigest.getInstance("md5");
            md5.reset();
            
            byte data[] = new byte[8192];
            raFile.seek(buf_off);
            
            long readed = 0;
            while( true ){
                int read = data.length;
                long need = buf_len-readed;
                if( need<=0 )break;
                if( need<read ){
                    read = (int)need;
                }
                
                int r = raFile.read(data, 0, read);
                // A short read counts as a failed check and is not retried.
                if( r<0 || r<read ){
                    logFine("Не предвиденный конец файла");
                    return;
                }
                readed += r;
                md5.update(data, 0, read);
            }
            
            byte [] md5bytes = md5.digest();
            String md5existsText = Text.getHex(md5bytes);
            
            // equalsIgnoreCase makes the match work whether the stored hex is upper or lower case.
            if( md5readText.equalsIgnoreCase(md5existsText) ){
                md5CheckSuccess = true;
                logFine("Проверка успешка - Содержание буфера совпадает с контрольной суммой");
                return;
            }
            
            logFine("Проверка провалена - Содержание буфера не совпадает с контрольной суммой");
        } catch (IOException ex) {
            Logger.getLogger(ByteQueue.class.getName()).log(Level.SEVERE, null, ex);
        } catch (NoSuchAlgorithmException ex) {
            Logger.getLogger(ByteQueue.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * Writes three key:value lines at file offset 0 from the buffer's own offset, capacity and
     * MD5. The encoded text plus its two-byte length must stay under the 1024-byte map offset, or
     * it would overwrite the start of the buffer.
     */
    protected synchronized void writeBuffInfo(){
        if( raFile==null )return;
        
        try {
            byte md5[] = getMD5Buff();
            if( md5==null )return;
            
            StringBuilder sb = new StringBuilder();
            sb.append("buffer-offset:").append(buffOffset).append("\n");
            long buffLen = buff!=null ? buff.capacity() : 0;
            sb.append("buffer-length:").append(buffLen).append("\n");
            sb.append("buffer-md5:").append(Text.getHex(md5)).append("\n");
           
            logFine("Записываем информацию о буфере:\n{0}", sb.toString());
            raFile.seek(0L);
            raFile.writeUTF(sb.toString());
        } catch (IOException ex) {
            Logger.getLogger(ByteQueue.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * Digests the whole mapped buffer from position 0 to its capacity in 8192-byte chunks;
     * afterwards the limit is widened to the capacity and the position sits at the end.
     */
    protected synchronized byte [] getMD5Buff(){
        if( buff==null )return null;
        try {
            MessageDigest md5 = MessageDigest.getInstance("md5");
            md5.reset();
            
            int limit = buff.limit();
            int cap = buff.capacity();
            if( limit<cap ){
                buff.limit(cap);
                limit = cap;
            }
            buff.position(0);
            
            byte data[] = new byte[8192];
            while( true ){
                int pos = buff.position();
                int maxRead = limit-pos;
                if( maxRead<=0 )break;
                int read = maxRead>data.length ? data.length : maxRead;
                buff.get(data, 0, read);
                md5.update(data, 0, read);
            }
            
            byte [] res = md5.digest();
            return res;
        } catch (NoSuchAlgorithmException ex) {
            Logger.getLogger(ByteQueue.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }
    
    /**
     * Exclusive lock over the 12-byte queue head at file offset 1024. Every header change across
     * processes is done under it. It blocks until the lock is acquired, also while another queue
     * in this JVM holds it.
     */
    protected synchronized FileLock lockHead() throws IOException {
        // The timing only feeds the log message.
        long d1 = (new Date()).getTime();
        long offset = mapOffset();
        // блокируется область заголовка очереди
        long size = 12L;
        boolean shared = false;
        logFine("Установка блокировки head (смещение={0} размер={1} исклюзивная={2})", offset, new ByteSize(size), !shared);
        FileLock lock = null;
        while( lock==null ){
            try {
                lock = fchannel.lock(offset, size, shared);
            } catch( OverlappingFileLockException ex ){
                // The JVM refuses a lock held through another channel on this file at once,
                // without waiting.
                LockSupport.parkNanos(1000000L);
            }
        }
        long d2 = (new Date()).getTime();
        long lockTimeMillisec = d2-d1;
        logFine("Блокировка head установлена за {0} мс.", lockTimeMillisec);
        return lock;
    }
    
    protected synchronized void unlockHead (FileLock lock) throws IOException {
        logFine("Снятие блокировки head ({0})", lock);
        lock.release();
    }
    
    /**
     * Empties the queue by writing a head with block count 0 and SCN 0. Old block bytes stay in
     * the buffer but are ignored, because rereadBlockHeaders walks only head.getBlockCount()
     * blocks.
     */
    protected synchronized void resetHeaders(){
        logFine("Сброс заголовков");
        FileLock lock = null;
        try {
            lock = lockHead();
            
            blocks.clear();
            head = new MutableQueueHead();
            head.setBlockCount(blocks.size());
            head.setSCN(0);
            head.write(buff);
        } catch (IOException ex) {
            Logger.getLogger(ByteQueue.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            if( lock!=null ){
                try {
                    unlockHead(lock);
                } catch (IOException ex) {
                    Logger.getLogger(ByteQueue.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
    }
    
    /**
     * Loads the head and block list under the head lock; open uses it when the existing blocks are
     * kept or this instance is not the owner.
     */
    protected synchronized void readBlockHeaders(){
        logFine("Чтение заголовков");
        if( isClosed() ){
            logFine("Файл закрыт");
            return;
        }
        FileLock lock = null;
        try {
            lock = lockHead();
            rereadBlockHeaders();
        } catch (IOException ex) {
            Logger.getLogger(ByteQueue.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            if( lock!=null ){
                try {
                    unlockHead(lock);
                } catch (IOException ex) {
                    Logger.getLogger(ByteQueue.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
    }
    
    /**
     * Rebuilds the cache by chaining from position 12, so the list order is the buffer order. Each
     * caller holds the head lock, so no process can change the chain mid-walk.
     */
    protected synchronized void rereadBlockHeaders(){
        
        head = MutableQueueHead.read(buff);
        
        blocks.clear();
        // первый блок идет сразу за заголовком очереди (12 байт), каждый блок - заголовок 13 байт + данные
        int pos = -1;
        for( int blockIdx = 0; blockIdx<head.getBlockCount(); blockIdx++ ){
            if( blockIdx==0 )pos = 12;
            MutableBlockHead b = MutableBlockHead.read(buff, pos);
            blocks.add(b);
            // Example with header size H = MutableBlockHead.blockHeadSize: a first block of 100
            // data bytes at 12 puts the second block at 12 + H + 100.
            pos += b.getDataLen() + MutableBlockHead.blockHeadSize;
        }
    }
    
    /**
     * Every change to the block list raises the stored SCN, so equal values mean the cache is
     * current and the full reread can be skipped; any difference, higher or lower, forces the
     * reread.
     */
    protected synchronized void checkHeadSCN(){
        MutableQueueHead hReaded = MutableQueueHead.read(buff);
        long scnRead = hReaded.getSCN();
        long scnCurrent = head.getSCN();
        
        if( scnRead==scnCurrent ){
            logFine("SCN совпадает SCN={0}", scnRead);
            return;
        }
        
        logFine("SCN не совпадает, текущий={0}, прочитанный={1}", scnCurrent, scnRead);
        
        rereadBlockHeaders();
    }
    
    /**
     * Used only for an empty list: the block takes the head SCN, which writeBlock has already
     * raised, and sits right after the queue head at 12.
     */
    protected synchronized BlockHead writeFirstBlock(byte [] data){
        long scn = head.getSCN(); 
        logFine("Записывается первый блок SCN={0}, байт={1}", scn, data.length);
        
        MutableBlockHead block = new MutableBlockHead();
        block.setSCN(scn);
        block.setHasData(true);
        block.setDataLen(data.length);
        block.setPosition(12);
        
        blocks.add(block);
        
        block.writeData(buff, data);
        block.write(buff);
        
        return block;
    }
    
    /**
     * Puts the new block right after the last listed block, which is the physically last one
     * because the list keeps buffer order; writeBlock calls it only with a non-empty list.
     */
    protected synchronized BlockHead appendBlock(byte [] data){
        long scn = head.getSCN();
        logFine("Дописываем блок в конец SCN={0}, байт={1}", scn, data.length);
        
        MutableBlockHead lastBlock = blocks.get(blocks.size()-1);
        
        MutableBlockHead block = new MutableBlockHead();
        block.setSCN(scn);
        block.setHasData(true);
        block.setDataLen(data.length);
        block.setPosition( lastBlock.getPosition() + MutableBlockHead.blockHeadSize + lastBlock.getDataLen() );
        
        blocks.add(block);
        
        block.writeData(buff, data);
        block.write(buff);
        
        return block;
    }
    
    /**
     * First fit over free blocks: an exact-size block is filled in place, a larger one is split
     * into a filled part and a free remainder, and one too small to split is skipped for the next
     * candidate. Returns the list index and filled block, or null when nothing fits, after which
     * writeBlock appends.
     */
    protected synchronized Pair<Integer, MutableBlockHead> tryInsert(byte [] data){
        logFine("Попытка вставить {0} данных в пустой блок", new ByteSize(data.length));
        
        Pair<Integer, MutableBlockHead> findRes = null;
        int findIdxFrom = 0;
        while( true ){
            findRes = findFreeBlock_WSEMore(data.length, findIdxFrom);
            if( findRes==null ){
                logFine("Не найден подходящий пустой блок");
                return null;
            }
            findIdxFrom = findRes.A()+1;
            MutableBlockHead block = findRes.B();
            int blockIdx = findRes.A();
            
            if( block.getDataLen()==data.length ){
                logFine("Искомый и найденый размер блока совпадает");
                block.setSCN( head.getSCN());
                block.setHasData(true);
                
                block.writeData(buff, data);
                block.write(buff);
                 
                return findRes;
            }
            
            logFine("Попытка разделить блок на две части");
            // Example with header size H: a 100-byte free block for 60 data bytes splits into 60
            // and 40 - H; if H exceeded 40 the split would fail and the search would go on from
            // the next index.
            Pair<MutableBlockHead, MutableBlockHead> splitRes = splitBlock(block, data.length);
            if( splitRes==null ){
                logFine("Попытка не удалась, ищем дальше");
                continue;
            }
            logFine("Блок разделен на два, размер первого={0}, воторого={1}", splitRes.A().getDataLen(), splitRes.B().getDataLen());
            
            blocks.remove(blockIdx);
            
            MutableBlockHead b1 = splitRes.A();
            MutableBlockHead b2 = splitRes.B();
            
            // Inserting b2 and then b1 at the same index leaves b1 first, matching their order in
            // the buffer.
            blocks.add(blockIdx, b2);
            blocks.add(blockIdx, b1);
            
            b1.setSCN(head.getSCN());
            b1.setHasData(true);
            b1.writeData(buff, data);
            b1.write(buff);
            
            // b2 gets its own header in the buffer, which marks the rest of the old block free for
            // later walks.
            b2.setSCN(head.getSCN());
            b2.setHasData(false);
            b2.write(buff);
            
            return new BasicPair<Integer, MutableBlockHead>(blockIdx, b1);
        }
    }
    
    /**
     * Stores data as one block under the head lock. It syncs the cache, raises the SCN by one,
     * places the block in a fitting free block or after the last one, then writes the new count
     * and SCN. I/O errors come back as IOError.
     */
    public synchronized BlockHead writeBlock(byte [] data){
        if( data==null )throw new IllegalArgumentException("data==null");
        if( isClosed() )throw new IllegalStateException("closed");
        FileLock lock = null;
        try {
            lock = lockHead();
            checkHeadSCN();

            BlockHead bhead = null;
            
            long scn = head.getSCN();
            // The new block is stamped with this raised value, which is the key getBlocksWithData
            // orders by.
            long newSCN = scn+1;
            head.setSCN(newSCN);
            
            int blockCO = blocks.size();
            if( blockCO ==0 ){
                bhead = writeFirstBlock(data);
            } else {
                Pair<Integer, MutableBlockHead> insertedBlock = tryInsert(data);
                if( insertedBlock==null ){
                    bhead = appendBlock(data);
                } else {
                    bhead = insertedBlock.B();
                }
            }

            // The head goes out last, so the new block count is published only after the block
            // itself is in the buffer.
            head.setBlockCount( blocks.size() );
            head.write(buff);
            return  bhead;
        } catch (IOException ex) {
            throw new IOError(ex);
        } finally {
            if( lock!=null ){
                try {
                    unlockHead(lock);
                } catch (IOException ex) {
                    throw new IOError(ex);
                }
            }
        }
    }
    
    /**
     * Returns the blocks that hold data in ascending SCN, keeping buffer order among equal SCNs.
     * Example: A (scn 5), B (scn 3), C (scn 5) in the buffer come back as B, A, C.
     */
    protected synchronized List<MutableBlockHead> getBlocksWithData(){
        List<MutableBlockHead> res = new ArrayList<MutableBlockHead>();
        Map<Long, List<MutableBlockHead>> dataBlocks = new TreeMap<Long, List<MutableBlockHead>>();
        for( MutableBlockHead block : blocks ){
            if( block==null )continue;
            
            boolean hasData = block.isHasData();
            if( !hasData )continue;
            
            long bscn = block.getSCN();
            
            List<MutableBlockHead> l = null;
            if( dataBlocks.containsKey(bscn) )l = dataBlocks.get(bscn);
            else{
                l = new ArrayList<MutableBlockHead>();
                dataBlocks.put(bscn, l);
            }
            l.add(block);
        }
        for( Long scn : dataBlocks.keySet() ){
            List<MutableBlockHead> bl = dataBlocks.get(scn);
            res.addAll(bl);
        }
        return res;
    }
    
    /**
     * Copies each data block to out in SCN order and marks it free in the buffer at once; the
     * caller must hold the head lock.
     */
    protected synchronized long readBlocksTo(OutputStream out) throws IOException {
        long scn = head.getSCN();
        
        long byteCo = 0;
        int blockCo = 0;

        Long scnFrom = null;
        Long scnTo = null;
        
        List<MutableBlockHead> dataBlocks = getBlocksWithData();
        for( MutableBlockHead block : dataBlocks ){
            byte [] data = block.readData(buff);
            
            out.write(data);
            
            block.setHasData(false);
            block.write(buff);
            
            byteCo += data.length;
            blockCo++;
            
            if( scnFrom==null )scnFrom = block.getSCN();
            scnTo = block.getSCN();
            
            logFiner("Прочитан блок SCN={0}", block.getSCN());
        }
        
        if( blockCo>0 ){
            // The head SCN becomes scn + 1, or the highest block SCN read if that is larger.
            // Example: head 7 and blocks 3..7 give 8; head 7 and a block of 12 give 12.
            long headScn = (scnTo!=null && scnTo>scn+1) ? scnTo : (scn + 1);
            head.setSCN( headScn );
            head.write(buff);
        }
        
        logFine("Прочитаны блоки: SCN={2} ... {3} блоков={1}, байтов={0}", byteCo, blockCo, scnFrom, scnTo);
        
        // The merge runs without locking again because readBlocks already holds the lock. A second
        // lock call on the same channel would throw OverlappingFileLockException, and lockHead
        // would retry it forever.
        if( blockCo>0 )checkFreeBlocks(false);
        return byteCo;
    }
    
    /**
     * Under the head lock it syncs the cache and drains every pending block into out. It returns
     * the byte count, 0 when nothing was pending, and -1 after a logged I/O error.
     */
    public synchronized long readBlocks(OutputStream out){
        if( out==null )throw new IllegalArgumentException("out==null");
        if( isClosed() )throw new IllegalStateException("closed");
        
        FileLock lock = null;
        try {
            lock = lockHead();
            checkHeadSCN();
            
            long byteCo = this.readBlocksTo(out);
            
            return byteCo;
        } catch (IOException ex) {
            Logger.getLogger(ByteQueue.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            if( lock!=null ){
                try {
                    unlockHead(lock);
                } catch (IOException ex) {
                    Logger.getLogger(ByteQueue.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
        return -1;
    }
    
    /**
     * Prints to standard output; the writer is flushed but not closed, so System.out stays open.
     */
    public synchronized void dumpBlocks(){
        OutputStreamWriter wr = new OutputStreamWriter(System.out);
        dumpBlocks(wr);
        try {
            wr.flush();
        } catch (IOException ex) {
            Logger.getLogger(ByteQueue.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * Writes one line per block and a summary of counts, bytes and SCN range; it works under the
     * head lock so the list is current.
     */
    public synchronized void dumpBlocks(Writer out){
        if( out==null )throw new IllegalArgumentException("out==null");
        if( isClosed() )throw new IllegalStateException("closed");
        
        FileLock lock = null;
        try {
            lock = lockHead();
            checkHeadSCN();
            
            int idx = -1;
            out.write(BasicTemplate.template("blocks count=${blockSize}\n").bind("blockSize", blocks.size()).eval());
            int usedBlocks = 0;
            int freeBlocks = 0;
            
            long usedBytes = 0;
            long freeBytes = 0;
            
            Long minScn = null;
            Long maxScn = null;
            
            for( MutableBlockHead block : blocks ){
                idx++;
                if( block.isHasData() ){
                    usedBlocks++;
                    usedBytes += block.getDataLen();
                } else {
                    freeBlocks++;
                    freeBytes += block.getDataLen();
                }
                
                
                long bscn = block.getSCN();
                if( minScn==null )minScn = bscn;
                else{
                    if( bscn<minScn )minScn=bscn;
                }
                
                if( maxScn==null )maxScn = bscn;
                else{
                    if( bscn>maxScn )maxScn=bscn;
                }
                
                
                out.write(BasicTemplate.template(
                "${idx:>5}. scn=${scn:<12} used=${used:<6} size=${size:<15} position=${pos}\n")
                    .bind("idx", idx)
                    .bind("scn", block.getSCN())
                    .bind("used", block.isHasData())
                    .bind("size", block.getDataLen())
                    .bind("pos", block.getPosition())
                    .align()
                    .eval());
            }
            
            int totalBlocks = usedBlocks+freeBlocks;
            long totalBytes = usedBytes+freeBytes;
            // Percentages use integer division and truncate, and zero totals give -1. Example: 3
            // used and 1 free block give 75% and 25%.
            long avgBytes = totalBlocks!=0 ? totalBytes/totalBlocks : -1L;
            long pctUsedBytes = totalBytes!=0 ? (usedBytes*100L)/totalBytes : -1L;
            long pctFreeBytes = totalBytes!=0 ? (freeBytes*100L)/totalBytes : -1L;
            int pctUsedBlocks = totalBlocks!=0 ? (usedBlocks*100)/totalBlocks : -1;
            int pctFreeBlocks = totalBlocks!=0 ? (freeBlocks*100)/totalBlocks : -1;
            
            int capacity = buff.capacity();
            int limit = buff.limit();
            out.write(BasicTemplate.template("-- summary -------------------------------\n"
                    + "buffer: capacity=${capacity}, limit=${limit}\n"
                    + "scn:    head=${scn}, min=${scnmin}, max=${scnmax}\n"
                    + "blocks: total=${totalBlocks:<10}, used=${usedBlocks:<10} ${pctUsedBlocks:>3}%, free=${freeBlocks:<10} ${pctFreeBlocks:>3}%\n"
                    + "bytes:  total=${totalBytes:<10}, used=${usedBytes:<10} ${pctUsedBytes:>3}%, free=${freeBytes:<10} ${pctFreeBytes:>3}%, avg=${avgBytes}\n")
                    .align()
                    .bind("totalBytes", new ByteSize(totalBytes).toStringRoundMin(2))
                    .bind("totalBlocks", totalBlocks)
                    .bind("pctUsedBytes", pctUsedBytes)
                    .bind("pctFreeBytes", pctFreeBytes)
                    .bind("pctUsedBlocks", pctUsedBlocks)
                    .bind("pctFreeBlocks", pctFreeBlocks)
                    .bind("usedBlocks", usedBlocks)
                    .bind("freeBlocks", freeBlocks)
                    .bind("usedBytes", new ByteSize(usedBytes).toStringRoundMin(2))
                    .bind("freeBytes", new ByteSize(freeBytes).toStringRoundMin(2))
                    .bind("scnmin", minScn)
                    .bind("scnmax", maxScn)
                    .bind("scn", head.getSCN())
                    .bind("capacity", new ByteSize(capacity).toStringRoundMin(2))
                    .bind("limit", new ByteSize(limit).toStringRoundMin(2))
                    .bind("avgBytes", new ByteSize(avgBytes).toStringRoundMin(2))
                    .eval()
            );
        } catch (IOException ex) {
            Logger.getLogger(ByteQueue.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            if( lock!=null ){
                try {
                    unlockHead(lock);
                } catch (IOException ex) {
                    Logger.getLogger(ByteQueue.class.getName()).log(Level.SEVERE, null, ex);
                }
             }
        }
    }
    
    /**
     * Logs at FINER the same figures as the dumpBlocks summary, taken from the cached list only,
     * without the head lock or an SCN check.
     */
    protected synchronized void logFreeBlocks(){
        int capacity = buff.capacity();
        int limit = buff.limit();
        
        int freeBlock = 0;
        int totalBlock = blocks.size();
        int usedBlock = 0;
        long totalByte = 0;
        long freeByte = 0;
        long usedByte = 0;
        Long minBlockScn = null;
        Long maxBlockScn = null;
        
        for( MutableBlockHead block : blocks ){
            if( block.isHasData() ){
                usedBlock++;
                usedByte += block.getDataLen();
            }else{
                freeBlock++;
                freeByte += block.getDataLen();
            }
            if( minBlockScn == null ){
                minBlockScn = block.getSCN();
            } else {
                long scn = block.getSCN();
                if( scn < minBlockScn ){
                    minBlockScn = scn;
                }
            }
            if( maxBlockScn == null ){
                maxBlockScn = block.getSCN();
            } else {
                long scn = block.getSCN();
                if( scn > maxBlockScn ){
                    maxBlockScn = scn;
                }
            }
        }
        totalByte = usedByte+freeByte;
        totalBlock = usedBlock + freeBlock;
        
        logFiner("buffer capacity={0} limit={1}", new ByteSize(capacity), new ByteSize(limit));
        logFiner("SCN {0} ... {1}", minBlockScn, maxBlockScn);
        logFiner("blocks total={0} used={1} free={2}", totalBlock, usedBlock, freeBlock);
        logFiner("bytes total={0} used={1} free={2}", new ByteSize(totalByte), new ByteSize(usedByte), new ByteSize(freeByte));
    }
    
    /**
     * Computes two headers that cover the old block's span: b1 keeps its position and gets size
     * bytes, and b2 starts after b1's header and data with the remainder minus one more header.
     * Returns null when srcLen < size + header size; an exact fit gives b2 zero bytes. Neither
     * header is written here.
     */
    protected synchronized Pair<MutableBlockHead, MutableBlockHead> splitBlock(MutableBlockHead block, int size){
        if( block==null )throw new IllegalArgumentException("block==null");
        if( size<0 )throw new IllegalArgumentException("size<0");
        int srcLen = block.getDataLen();
        int len1 = size;
        int len2 = srcLen - len1 - MutableBlockHead.blockHeadSize;
        if( len2<0 )return null;
        
        MutableBlockHead b1 = new MutableBlockHead();
        MutableBlockHead b2 = new MutableBlockHead();

        b1.setPosition(block.getPosition());
        b1.setDataLen(len1);

        b2.setPosition(b1.getPosition()+MutableBlockHead.blockHeadSize+b1.getDataLen());
        b2.setDataLen(len2);
        
        return new BasicPair<MutableBlockHead, MutableBlockHead>(b1, b2);
    }
    
    /**
     * Returns the lowest index at or after from whose block is free and holds at least size bytes,
     * paired with that block, or null.
     */
    protected synchronized Pair<Integer, MutableBlockHead> findFreeBlock_WSEMore(int size, int from){
        for( int idx=from; idx<blocks.size(); idx++ ){
            MutableBlockHead block = blocks.get(idx);
            if( block.isHasData() )continue;
            if( block.getDataLen() < size )continue;
            logFine("Найден блок, индекс={0}, поиск от индекса={1}, искомый размер={2}, SCN={3}, размер={4}", idx, from, size, block.getSCN(), block.getDataLen());
            return new BasicPair<Integer, MutableBlockHead>(idx, block);
        }
        return null;
    }
    
    /**
     * Takes the head lock and syncs the cache before merging.
     */
    public synchronized void checkFreeBlocks(){
        checkFreeBlocks(true);
    }
    
    /**
     * Merges each run of two or more adjacent free blocks into one, so freed space can take larger
     * writes; pass false only when the caller already holds the head lock.
     */
    protected synchronized void checkFreeBlocks( boolean useLock ) {
        FileLock lock = null;
        try {
            
            if( useLock ){
                try {
                    lock = lockHead();

                    checkHeadSCN();
                } catch (IOException ex) {
                    Logger.getLogger(ByteQueue.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            int blockIndex = -1;
            List<List<MutableBlockHead>> joinList = new ArrayList<List<MutableBlockHead>>();
            List<MutableBlockHead> freeBlocks = new ArrayList<MutableBlockHead>();
            int freeBlockStart = -1;
            int lastFreeBlock = -1;
            // Example: free, free, used, free, free, free yields runs [0,1] and [3,4,5]; a single
            // free block between used ones is left alone.
            for( MutableBlockHead block : blocks ){
                blockIndex++;
                if( block.isHasData()==false ){
                    if( freeBlockStart < 0 ){
                        freeBlockStart = blockIndex;
                        freeBlocks.clear();
                        freeBlocks.add(block);
                    } else {
                        if( lastFreeBlock == blockIndex - 1 ){
                            freeBlocks.add(block);
                        } else {
                            freeBlockStart = blockIndex;
                            freeBlocks.clear();
                            freeBlocks.add(block);
                        }
                    }
                    lastFreeBlock = blockIndex;
                    continue;
                }

                if( freeBlocks.size() > 1 ){
                    joinList.add(new ArrayList<MutableBlockHead>(freeBlocks));
                }
                if( freeBlockStart >= 0 ){
                    freeBlockStart = -1;
                    if( freeBlocks.size() > 0 ){
                        freeBlocks.clear();
                    }
                }
            }

            // A run that reaches the end of the list is saved here, since no used block follows to
            // close it.
            if( freeBlocks.size() > 1 ){
                joinList.add(new ArrayList<MutableBlockHead>(freeBlocks));
            }
            
            if( joinList.size() > 0 ){
                // One SCN step for all merges tells other processes to reread the changed list.
                long scn = head.getSCN();
                head.setSCN(scn+1);
                
                //remove free blocks
                for( List<MutableBlockHead> join : joinList ){
                    joinBlocks(join);
                }
                
                head.setBlockCount( blocks.size() );
                head.write(buff);
            }
        } finally {
            if( lock!=null ){
                try {
                    unlockHead(lock);
                } catch (IOException ex) {
                    Logger.getLogger(ByteQueue.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
    }
    
    /**
     * Replaces a run of list-adjacent free blocks with one free block at the first block's
     * position, and leaves the list unchanged if they are not consecutive. Indexes are looked up
     * afresh because an earlier join in the same pass shifts them.
     */
    protected synchronized void joinBlocks(List<MutableBlockHead> freeBlocks){
        if( freeBlocks==null )return;
        if( freeBlocks.size()<2 )return;
        
        for( int i=1; i<freeBlocks.size(); i++ ){
            int idxPrev = blocks.indexOf(freeBlocks.get(i-1));
            int idxThis = blocks.indexOf(freeBlocks.get(i));
            
            if( idxPrev!=idxThis-1 )return;
        }
        
        int srcFreeTot = 0;
        logFine("Объединение свободных блоков, кол-во={0}", freeBlocks.size());
        for( MutableBlockHead b : freeBlocks ){
            logFiner("SCN={0} position={1} dataLen={2}", b.getSCN(), b.getPosition(), new ByteSize(b.getDataLen()));
            srcFreeTot += b.getDataLen();
        }
        
        MutableBlockHead firstBlock = freeBlocks.get(0);
        int beginIndex = blocks.indexOf(firstBlock);
        
        MutableBlockHead block = new MutableBlockHead();
        int len = 0;
        int idx = -1;
        for( MutableBlockHead b : freeBlocks ){
            idx++;
            
            int blen = b.getDataLen();
            if(idx==0){
                len = blen;
            }else{
                // Each later block adds its data plus its header, since those header bytes become
                // data space. Example with header size H: 10, 20 and 30 give 60 + 2H.
                len += MutableBlockHead.blockHeadSize + blen;
            }
        }
        
        block.setDataLen(len);
        block.setPosition(firstBlock.getPosition());
        block.setHasData(false);
        block.setSCN(head.getSCN());
        
        for( int i=0; i<freeBlocks.size(); i++ ){
            blocks.remove(beginIndex);
        }
        //блоки не удаляются физически
        
        blocks.add(beginIndex, block);
        // Only the merged header is written; the old inner headers stay as bytes inside its data
        // area, and the chain walk skips them because it steps over the whole merged length.
        block.write(buff);
        
        int destFreeTot = block.getDataLen();
        
        logFine("Объединены в один блок, исходный размер={0}, текущий={1}, SCN={2}, position={3}", new ByteSize(srcFreeTot), new ByteSize(destFreeTot), block.getSCN(), block.getPosition());
    }
}
