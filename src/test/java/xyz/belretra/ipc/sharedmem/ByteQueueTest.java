/*
 * Tests ByteQueue, a queue of byte blocks stored in a file and opened through open(File). Blocks
 * come back in write order and are consumed when read, and freed space is reused and merged. A
 * second queue on the same file reads what the first wrote, and a head lock holds back other
 * writers. Unread blocks survive a reopen, the stream wrappers carry bytes, and dumpBlocks prints
 * the block table and a summary. The dumped positions show a 12-byte head (8-byte SCN plus 4-byte
 * count), and neighbouring positions are the block size plus 13 bytes apart.
 */
package xyz.belretra.ipc.sharedmem;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.nio.channels.FileLock;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ByteQueueTest {
    @TempDir
    File dir;

    private File file(){
        return new File(dir, "queue.bin");
    }

    private static ByteQueue open(File f) throws IOException {
        ByteQueue q = new ByteQueue();
        q.open(f);
        return q;
    }

    private static String read(ByteQueue q){
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // readBlocks writes the data to the stream and returns a byte count, which this helper
        // ignores.
        q.readBlocks(out);
        return out.toString(UTF_8);
    }

    private static String dump(ByteQueue q){
        StringWriter w = new StringWriter();
        q.dumpBlocks(w);
        return w.toString();
    }

    @Test
    public void blocksComeBackInWriteOrder() throws Exception {
        try( ByteQueue q = open(file()) ){
            q.writeBlock("one,".getBytes(UTF_8));
            q.writeBlock("two,".getBytes(UTF_8));
            q.writeBlock("three".getBytes(UTF_8));
            assertEquals("one,two,three", read(q));
            // A second read finds nothing, because reading consumes the blocks.
            assertEquals(0, q.readBlocks(new ByteArrayOutputStream()));
        }
    }

    @Test
    public void freedSpaceIsReusedAndFreeBlocksMerge() throws Exception {
        try( ByteQueue q = open(file()) ){
            q.writeBlock(new byte[100]);
            assertEquals(100, q.readBlocks(new ByteArrayOutputStream()));
            // The 30 bytes go at the start of the freed 100-byte block. The rest becomes a free
            // block at 12+30+13=55 with size 100-30-13=57.
            q.writeBlock(new byte[30]);
            String d = dump(q);
            assertTrue(d.startsWith("blocks count=2\n"), d);
            assertTrue(d.contains("used=true   size=30              position=12\n"), d);
            assertTrue(d.contains("used=false  size=57              position=55\n"), d);

            // Reading the 30-byte block frees it, and it merges with the neighbouring free block
            // into one block of 30+13+57=100 bytes at 12.
            assertEquals(30, q.readBlocks(new ByteArrayOutputStream()));
            d = dump(q);
            assertTrue(d.startsWith("blocks count=1\n"), d);
            assertTrue(d.contains("used=false  size=100             position=12\n"), d);
        }
    }

    @Test
    public void nonOwnerReadsWhatOwnerWrote() throws Exception {
        ByteQueue owner = open(file());
        ByteQueue other = null;
        try {
            owner.writeBlock("hello".getBytes(UTF_8));
            owner.writeBlock("world".getBytes(UTF_8));
            // The first queue to open the file keeps the owner lock, and the second does not get
            // it.
            other = open(file());
            assertTrue(owner.hasOwnerLock());
            assertFalse(other.hasOwnerLock());

            assertEquals("helloworld", read(other));
            // The other queue's read consumed the blocks in the shared file, so the owner then
            // finds none.
            assertEquals(0, owner.readBlocks(new ByteArrayOutputStream()));
        } finally {
            if( other!=null )other.close();
            owner.close();
        }
    }

    @Test
    public void queuesInOneJvmWaitForEachOthersHeadLock() throws Exception {
        try( ByteQueue owner = open(file()); ByteQueue other = open(file()) ){
            // While the owner holds the head lock, the other queue's write must wait. For two
            // queues in one JVM the test expects waiting, not failure.
            FileLock lock = owner.lockHead();
            Thread writer = new Thread(() -> other.writeBlock("late".getBytes(UTF_8)));
            try {
                writer.start();
                writer.join(300);
                // After 300 ms the writer must still be blocked. The unlock in the finally block
                // lets it finish even if this assertion fails.
                assertTrue(writer.isAlive());
            } finally {
                owner.unlockHead(lock);
            }
            writer.join(5000);
            assertEquals("late", read(owner));
        }
    }

    @Test
    public void reopenKeepsUnreadBlocksUnlessBufferChanged() throws Exception {
        ByteQueue q = open(file());
        q.writeBlock("kept".getBytes(UTF_8));
        q.close();
        // Reopening after close keeps the unread block, and the new queue takes the owner lock
        // again.
        q = open(file());
        assertTrue(q.hasOwnerLock());
        assertEquals("kept", read(q));
        q.writeBlock("again".getBytes(UTF_8));
        q.close();

        // A byte written straight into the file, outside the queue, changes its buffer. On the
        // next open the unread "again" block is expected to be gone.
        try( RandomAccessFile raf = new RandomAccessFile(file(), "rw") ){
            raf.seek(1024+5000);
            raf.write(1);
        }
        try( ByteQueue reopened = open(file()) ){
            assertEquals(0, reopened.readBlocks(new ByteArrayOutputStream()));
        }
    }

    @Test
    public void streamsCarryBytesAndEmptyQueueTimesOut() throws Exception {
        ByteQueue q = open(file());
        ByteQueue.OutStream out = new ByteQueue.OutStream(q);
        ByteQueue.InStream in = new ByteQueue.InStream(q);
        try {
            out.write("abc".getBytes(UTF_8));
            out.write('d');
            byte[] b = new byte[10];
            // Both writes come back through a single read call of 4 bytes.
            assertEquals(4, in.read(b, 0, b.length));
            assertEquals("abcd", new String(b, 0, 4, UTF_8));

            in.setReadTimeout(100);
            // With a 100 ms timeout, a read on the empty queue returns -1, the end-of-stream
            // value, instead of blocking.
            assertEquals(-1, in.read());
        } finally {
            in.close();
        }
        // Closing the input stream is expected to close the queue too.
        assertTrue(q.isClosed());
    }

    @Test
    public void dumpBlocksPrintsTableAndSummary() throws Exception {
        try( ByteQueue q = open(file()) ){
            q.writeBlock(new byte[5]);
            q.writeBlock(new byte[7]);
            // The 5-byte block is at 12 and the 7-byte block at 12+5+13=30. The SCNs 1 and 2
            // follow write order, and the head SCN is the last one given. avg is 12 bytes over 2
            // blocks, which is 6 B.
            assertEquals("blocks count=2\n"
                    + "    0. scn=1            used=true   size=5               position=12\n"
                    + "    1. scn=2            used=true   size=7               position=30\n"
                    + "-- summary -------------------------------\n"
                    + "buffer: capacity=64 KiB, limit=64 KiB\n"
                    + "scn:    head=2, min=1, max=2\n"
                    + "blocks: total=2         , used=2          100%, free=0            0%\n"
                    + "bytes:  total=12 B      , used=12 B       100%, free=0 B          0%, avg=6 B\n",
                    dump(q));
        }
    }
}
