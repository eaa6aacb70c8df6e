/*
 * Checks the TaskManager thread pool and its job queue. Jobs added through getQueue() run on pool
 * threads. Listeners can cancel an addition and are told when jobs finish or are removed. Thread
 * counts follow start, stop, addThreads and removeThreads. Each test gets a new manager, and
 * stopPool ends its threads afterwards.
 */
package xyz.belretra.ipc.process;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

public class TaskManagerTest {
	private final TaskManager tm = new TaskManager();
	
	@AfterEach
	public void stopPool(){
		// Runs after every test so pool threads never outlive it, including in tests that already
		// called stop.
		tm.stop();
	}
	
	@Test
	public void poolRunsQueuedJobsAndStops() throws Exception {
		tm.setThreadPoolSize(2);
		tm.start();
		CountDownLatch done = new CountDownLatch(3);
		for( int i=0; i<3; i++ ){
			tm.getQueue().add(done::countDown);
		}
		assertTrue(done.await(5, TimeUnit.SECONDS));
		assertTrue(tm.isRunning());
		// Both pool threads are expected to stay alive after the queue empties, until stop is
		// called.
		assertEquals(2, tm.getLiveThreadsCount());
		
		tm.stop();
		assertFalse(tm.isRunning());
		assertEquals(0, tm.getLiveThreadsCount());
	}
	
	@Test
	public void cancelledJobIsKeptOutOthersRun() throws Exception {
		CountDownLatch cancelledRan = new CountDownLatch(1);
		CountDownLatch otherRan = new CountDownLatch(1);
		Runnable cancelled = cancelledRan::countDown;
		tm.addListener(new TaskManager.Adapter(){
			@Override
			protected void onJobAdd(TaskManager src, Runnable job, TaskManager.JobCancelQueueEvent e){
				// The listener matches the job by identity, so only this one Runnable is
				// cancelled.
				if( job==cancelled )e.setCancel(true);
			}
		});
		tm.setThreadPoolSize(1);
		tm.start();
		
		// add returns false for the job the listener cancelled and true for the job after it.
		assertFalse(tm.getQueue().add(cancelled));
		assertTrue(tm.getQueue().add(otherRan::countDown));
		assertTrue(otherRan.await(5, TimeUnit.SECONDS));
		// Waiting 200 ms gives the refused job time to run had it been queued, and it must not
		// run.
		assertFalse(cancelledRan.await(200, TimeUnit.MILLISECONDS));
	}
	
	@Test
	public void failingJobReachesOnJobFinishedAndNextRuns() throws Exception {
		RuntimeException failure = new RuntimeException("job failed");
		Runnable failing = () -> { throw failure; };
		CountDownLatch nextRan = new CountDownLatch(1);
		List<Throwable> finished = new CopyOnWriteArrayList<>();
		tm.addListener(new TaskManager.Adapter(){
			@Override
			protected void onJobFinished(TaskManager src, Thread thread, Runnable job, Throwable ex){
				if( job==failing )finished.add(ex);
			}
		});
		tm.setThreadPoolSize(1);
		// Both jobs are queued before start and one thread runs them, so the failing job runs
		// first. nextRan then shows the thread kept working after the exception.
		tm.getQueue().add(failing);
		tm.getQueue().add(nextRan::countDown);
		tm.start();
		
		assertTrue(nextRan.await(5, TimeUnit.SECONDS));
		// onJobFinished must receive the same exception object the job threw.
		assertEquals(List.of(failure), finished);
	}
	
	@Test
	public void listenersAddedFromManyThreadsWhileEventsFireAreAllKept() throws Exception {
		AtomicInteger added = new AtomicInteger();
		tm.addListener(new TaskManager.Adapter(){
			@Override
			protected void onJobAdd(TaskManager src, Runnable job, TaskManager.JobCancelQueueEvent e){
				added.incrementAndGet();
			}
		});
		tm.setThreadPoolSize(2);
		tm.start();
		Thread[] adders = new Thread[4];
		for( int i=0; i<adders.length; i++ ){
			adders[i] = new Thread(() -> {
				for( int j=0; j<1000; j++ ){
					tm.addListener(new TaskManager.Adapter());
					tm.getQueue().add(() -> {});
				}
			});
			adders[i].start();
		}
		for( Thread t : adders ){
			t.join();
		}
		// 4001 is the first listener plus 4 threads times 1000 listeners added at the same time.
		// 4000 means every add reached the first listener and none was lost while the listener
		// list changed.
		assertEquals(4001, tm.getListeners().size());
		assertEquals(4000, added.get());
	}
	
	@Test
	public void removeAndClearFireOnJobRemove(){
		List<Runnable> removed = new CopyOnWriteArrayList<>();
		tm.addListener(new TaskManager.Adapter(){
			@Override
			protected void onJobRemove(TaskManager src, Runnable job){
				removed.add(job);
			}
		});
		Runnable a = () -> {}, b = () -> {}, c = () -> {};
		tm.getQueue().add(a);
		tm.getQueue().add(b);
		tm.getQueue().add(c);
		
		// remove fires onJobRemove once for the job it removes, and clear then fires for b and c,
		// for 3 in total. The pool is never started, so all three jobs stay queued until then.
		assertTrue(tm.getQueue().remove(a));
		assertEquals(List.of(a), removed);
		
		tm.getQueue().clear();
		assertTrue(tm.getQueue().isEmpty());
		assertEquals(3, removed.size());
		assertTrue(removed.containsAll(List.of(a, b, c)));
	}
	
	@Test
	public void addThreadsAndRemoveThreads(){
		tm.setThreadPoolSize(1);
		tm.start();
		assertEquals(1, tm.getLiveThreadsCount());
		
		tm.addThreads(2);
		assertEquals(3, tm.getLiveThreadsCount());
		
		// Asking to remove 10 threads when only 3 are live removes 3 and returns 3.
		assertEquals(3, tm.removeThreads(10));
		assertEquals(0, tm.getLiveThreadsCount());
	}
}
