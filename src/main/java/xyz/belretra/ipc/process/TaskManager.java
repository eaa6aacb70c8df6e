package xyz.belretra.ipc.process;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import xyz.belretra.collection.Iterators;

/**
 * Класс управления задачами, на основе очереди и пулла потоков.
 */
public class TaskManager {
	/**
	 * Размер пулла потоков
	 */
	private int threadPoolSize = 0;

	/**
	 * Возвращает размер пулла потоков
	 * @return размер пулла потоков, должен быть >0, в противном случае задачи не будут запускаться
	 */
	public int getThreadPoolSize() {
		return threadPoolSize;
	}

	/**
	 * Указывает размер пулла потоков
	 * @param threadPoolSize размер пулла потоков, целое > 0
	 */
	public void setThreadPoolSize(int threadPoolSize) {
		this.threadPoolSize = threadPoolSize;
	}

	/**
	 * таймаут ожидания завершения потока исполнения задачи
	 */
	private long destroyThreadTimeout = 15*1000;

	/**
	 * Возвращает таймаут ожидания завершения потока исполнения задачи, мс
	 * @return  таймаут ожидания завершения потока исполнения задачи, мс
	 */
	public long getDestroyThreadTimeout() {
		return destroyThreadTimeout;
	}

	/**
	 * Указывает таймаут ожидания завершения потока исполнения задачи, мс
	 * @param destroyThreadTimeout таймаут, мс
	 */
	public void setDestroyThreadTimeout(long destroyThreadTimeout) {
		this.destroyThreadTimeout = destroyThreadTimeout;
	}

	/**
	 * Признак того, что потоку исполнения задач разрешено сделать deamon потоком
	 */
	private boolean threadDeamon = true;

	/**
	 * Проверяет разрешено ли потоку исполнения задач сделать deamon потоком
	 * @return true - разрешено;
	 */
	public boolean isThreadDeamon() {
		return threadDeamon;
	}

	/**
	 * Указывает разрешено ли потоку исполнения задач сделать deamon потоком
	 * @param threadDeamon true - следует сделать deamon поток исполнения задач
	 */
	public void setThreadDeamon(boolean threadDeamon) {
		this.threadDeamon = threadDeamon;
	}

	/**
	 * Таймаут сна потока исполнения задач. (в случае когда очередь задач пуста)
	 */
	private long threadSleepTimeout = 100;

	/**
	 * Возвращает таймаут сна потока исполнения задач, мс, по умолчанию 100
	 * @return таймаут сна потока исполнения задач, мс
	 */
	public long getThreadSleepTimeout() {
		return threadSleepTimeout;
	}

	/**
	 * Указывает таймаут сна потока исполнения задач, мс
	 * @param threadSleepTimeout таймаут сна, мс
	 */
	public void setThreadSleepTimeout(long threadSleepTimeout) {
		this.threadSleepTimeout = threadSleepTimeout;
	}
	
	/**
	 * Базовый класс события
	 */
	public static class Event {
		/**
		 * Конструктор события
		 * @param source менеджер поместивший сообщение
		 */
		public Event(TaskManager source){
			this.source = source;
		}
		
		/**
		 * Менеджер поместивший сообщение
		 */
		private TaskManager source;
		
		/**
		 * Возвращает менеджер поместивший сообщение
		 * @return менеджер поместивший сообщение
		 */
		public TaskManager getSource(){
			return source;
		}
	}
	
	/**
	 * Действие произошедшее с пулом потоков
	 */
	public static enum ThreadPoolAction {
		/**
		 * Пул запущен
		 */
		started,
		/**
		 * Пул остановлен
		 */
		stopped,
	}
	
	/**
	 * Событие произошедшее на пуле потоков
	 */
	public static class ThreadPoolEvent extends Event {
		/**
		 * Конструктор события
		 * @param source менеджер
		 * @param action действие
		 * @param liveThreadsCount число живых потоков
		 */
		public ThreadPoolEvent(TaskManager source,ThreadPoolAction action,int liveThreadsCount)
		{
			super(source);
			this.action = action;
			this.liveThreadsCount = liveThreadsCount;
		}
		
		private ThreadPoolAction action = null;	
		private int liveThreadsCount = 0;
		
		/**
		 * Возвращает действие на пуле потоков
		 * @return действие
		 */
		public ThreadPoolAction getAction(){ return action; }
		/**
		 * Возвращает количество живых потоков
		 * @return количество живых потоков
		 */
		public int getLiveThreadsCount(){ return liveThreadsCount; }
	}
	
	/**
	 * Событие жизненного цикла потока
	 */
	public static class ThreadEvet extends Event {
		/**
		 * Конструктор события
		 * @param source менеджер
		 * @param thread поток в котором произошло событие
		 * @param action действие на потоке 
		 */
		public ThreadEvet(TaskManager source, Thread thread, ThreadAction action){
			super(source);
			this.thread = thread;
			this.action = action;
		}
		
		private Thread thread = null;
		/**
		 * Возвращает поток в котором произошло событие
		 * @return поток
		 */
		public Thread getThread(){ return thread; }
		
		private ThreadAction action = null;
		/**
		 * Возвращает действие на потоке
		 * @return действие
		 */
		public ThreadAction getAction(){ return action; }
	}
	
	/**
	 * Действие на потоке 
	 */
	public static enum ThreadAction {
		/**
		 * Поток был запущен
		 */
		started,
		
		/**
		 * Поток остановлен
		 */
		finished,
		
		/**
		 * Поток начал выполнять задание
		 */
		jobStart,
		
		/**
		 * Поток выполнил задание
		 */
		jobFinished,
	}
	
	/**
	 * Событие на потоке исполнения задания
	 */
	public static class JobExecuteEvent extends ThreadEvet {
		public JobExecuteEvent(TaskManager source,Thread thread,ThreadAction action,Runnable job)
		{
			this(source,thread,action,job,null);
		}
		public JobExecuteEvent(TaskManager source,Thread thread,ThreadAction action,Runnable job,Throwable ex)
		{
			super(source,thread,action);
			this.job = job;
			this.exception = ex;
		}
		
		private Runnable job = null;
		
		/**
		 * Возвращает задание
		 * @return задание
		 */
		public Runnable getJob(){ return job; }
		
		private Throwable exception = null;
		
		/**
		 * Возвращает исключение брошенное при выполнении задания
		 * @return исключение
		 */
		public Throwable getException(){ return exception; }
	}
	
	/**
	 * Действие над очередью заданий
	 */
	public static enum QueueAction {
		/**
		 * Задание было добавлено в очередь
		 */
		addJob,
		
		/**
		 * Задание было удалено из очереди
		 */
		removeJob,
	}
	
	/**
	 * событие очереди заданий
	 */
	public static class JobQueueEvent extends Event {
		public JobQueueEvent(TaskManager src,QueueAction action, Runnable job,int queueSize)
		{
			super(src);
			this.queueSize = queueSize;
			this.job = job;
			this.action = action;
		}
		
		private QueueAction action = null;
		private Runnable job = null;
		
		/**
		 * Возвращает действие на очередью заданий
		 * @return действие на очередью заданий 
		 */
		public QueueAction getAction(){ return action; }
		
		/**
		 * Возвращает задание
		 * @return задание
		 */
		public Runnable getJob(){ return job; }
		
		private int queueSize = 0;
		/**
		 * Возвращает размер очереди
		 * @return размер очереди
		 */
		public int getQueueSize(){ return queueSize; }
	}
	
	/**
	 * событие очереди заданий, перед добавлением
	 */
	public static class JobCancelQueueEvent extends JobQueueEvent {
		public JobCancelQueueEvent(TaskManager src,QueueAction action, Runnable job,int queueSize)
		{
			super(src,action,job,queueSize);
			cancel = false;
		}
		
		private boolean cancel = false;
		
		/**
		 * Позволяет проверить следует ли отменить добавление
		 * 
		 * @return true - отменить
		 */
		public boolean isCancel(){ return cancel; }
		
		/**
		 * Указывает следует ли отменить добавление
		 * @param cancel true - отменить
		 */
		public void setCancel(boolean cancel){ this.cancel = cancel; }
	}
	
	/**
	 * Интерфейс слушателя событий
	 */
	public static interface Listener {
		/**
		 * Событие
		 * @param e событие
		 */
		public void taskManagerEvent(xyz.belretra.ipc.process.TaskManager.Event e);
	}
	
	/**
	 * Адаптер для {@link Listener}
	 */
	public static class Adapter implements Listener {
		@Override
		public void taskManagerEvent(Event e) {
			if( e == null )return;
			
			if( e instanceof ThreadPoolEvent ){
				ThreadPoolEvent tpe = (ThreadPoolEvent) e;
				threadPoolEvent(tpe);
			}
			
			if( e instanceof ThreadEvet ){
				ThreadEvet te = (ThreadEvet) e;
				threadEvent(te);
			}
			
			if( e instanceof JobQueueEvent ){
				JobQueueEvent jqe = (JobQueueEvent)e;
				jobQueueEvent(jqe);
			}
		}
		
		protected void threadPoolEvent( ThreadPoolEvent e ){
			switch( e.getAction() ){
				case started:onThreadPoolStarted(e.getSource(), e.getLiveThreadsCount());break;
				case stopped:onThreadPoolStopped(e.getSource(), e.getLiveThreadsCount());break;
			}
		}
		
		protected void threadEvent( ThreadEvet e ){
			if( e instanceof JobExecuteEvent ){
				JobExecuteEvent jobExecEv = (JobExecuteEvent)e;
				jobExecuteEvent(jobExecEv);
			}
			
			// Job events also reach this switch, but started and finished only match plain thread
			// lifecycle actions.
			switch( e.getAction() ){
				case started:onThreadStarted(e.getSource(), e.getThread());break;
				case finished:onThreadStopped(e.getSource(), e.getThread());break;
			}
		}
		
		protected void jobQueueEvent( JobQueueEvent e ){
			switch( e.getAction() ){
				case addJob    :
					// onJobAdd only receives events that can be cancelled, so addJob events of
					// other types are ignored.
					if( e instanceof JobCancelQueueEvent ){
						JobCancelQueueEvent jcqe = (JobCancelQueueEvent)e;
						onJobAdd(e.getSource(),e.getJob(),jcqe);
					}
					break;
				case removeJob :onJobRemove(e.getSource(),e.getJob());break;
			}
		}
		
		protected void jobExecuteEvent( JobExecuteEvent e ){
			switch( e.getAction() ){
				case jobStart    :onJobStarted(e.getSource(), e.getThread(), e.getJob());break;
				case jobFinished :onJobFinished(e.getSource(), e.getThread(), e.getJob(), e.getException());break;
			}
		}
		
		/**
		 * Предварительная обработка добавления просто {@link JobCancelQueueEvent}
		 * @param src источник
		 * @param job задание
		 * @param e событие
		 */
		protected void onJobAdd(TaskManager src,Runnable job,JobCancelQueueEvent e){
		}
		
		/**
		 * обработка удаления из очереди
		 * @param src источник события
		 * @param job задание
		 */
		protected void onJobRemove(TaskManager src,Runnable job){
		}
		
		/**
		 * Обработка запуска потоков пулла
		 * @param src источник события
		 * @param liveThreadsCount число живых потоков
		 */
		protected void onThreadPoolStarted(TaskManager src, int liveThreadsCount){
		}
		
		/**
		 * Обработка остановки потоков пулла
		 * @param src источник события
		 * @param liveThreadsCount число потоков
		 */
		protected void onThreadPoolStopped(TaskManager src, int liveThreadsCount){
		}
		
		/**
		 * Обработка запуска потока пулла
		 * @param src источник события
		 * @param thread поток
		 */
		protected void onThreadStarted(TaskManager src, Thread thread){
		}
		
		/**
		 * Обработка остановки потока пулла
		 * @param src источник события
		 * @param thread поток
		 */
		protected void onThreadStopped(TaskManager src, Thread thread){
		}
		
		/**
		 * Обработка запуска потоком пулла задания
		 * @param src источник события
		 * @param thread поток
		 * @param job задание
		 */
		protected void onJobStarted(TaskManager src, Thread thread, Runnable job){
		}
		
		/**
		 * Обработка завершения потоком пулла задания
		 * @param src источник события
		 * @param thread поток
		 * @param job задание
		 * @param ex брошенное исключение (если есть)
		 */
		protected void onJobFinished(TaskManager src, Thread thread, Runnable job, Throwable ex){
		}
	}
	
	/**
	 * Набор слушателей
	 */
	private Collection<Listener> listeners = null;
	
	/**
	 * Возвращает набор слушателей
	 * @return набор слушателей
	 */
	public synchronized Collection<Listener> getListeners(){
		// The listener set is created lazily, under the lock, so that every access, including
		// fireEvent, sees one shared instance.
		if( listeners == null )listeners = new HashSet<>();
		
		return listeners;
	}
	
	/**
	 * Подписка на события
	 * @param l слушатель
	 */
	public void addListener( Listener l ){
		if( l == null )return;
		Collection<Listener> _listeners = getListeners();
		synchronized(_listeners){
			_listeners.add(l);
		}
	}
	
	/**
	 * Отписка от событий
	 * @param l слушатель
	 */
	public void removeListener( Listener l ){
		Collection<Listener> _listeners = getListeners();
		synchronized(_listeners){
			_listeners.remove(l);
		}
	}
	
	/**
	 * Посылка события подписчикам
	 * @param e событие
	 */
	protected void fireEvent( final Event e ){		
		Runnable r = new Runnable() {
			@Override
			public void run() {
				try{
					Collection<Listener> _listeners = getListeners();
					
					// Listeners are copied to an array under the lock, so a listener that adds or
					// removes listeners during delivery does not break iteration.
					synchronized(_listeners){
						for( Listener l : _listeners.toArray(new Listener[]{})  ){
							if( l == null ){
								continue;
							}
							
							l.taskManagerEvent(e);
						}
					}
				}catch(Throwable ex){
					Logger.getLogger(TaskManager.class.getName()).log(Level.SEVERE, null, ex);
				}
			}
		};
		
		// Events are delivered synchronously on the firing thread; a cancel flag set by a listener
		// is therefore visible as soon as fireEvent returns.
		r.run();
	}
	
	/**
	 * Класс-прокси очереди заданий
	 */
	private class TasksManagerQueue implements Queue<Runnable> {
		private Queue<Runnable> q = null;
		
		public TasksManagerQueue(Queue qDelegate){
			q = qDelegate;
		}
		
		@Override
		public <T> T[] toArray(T[] a) {
			return q.toArray(a);
		}

		@Override
		public Object[] toArray() {
			return q.toArray();
		}

		@Override
		public int size() {
			return q.size();
		}

		@Override
		public boolean retainAll(Collection<?> c) {
			// The delegate reports no removed elements, so the contents before and after are
			// compared and a removeJob event is fired for each job that disappeared.
			Object[] before = toArray();
			boolean res = q.retainAll(c);
			Object[] after = toArray();
			
			Collection removed = new HashSet();
			for( Object b : before ){
				if( !Iterators.in(b,after) ){
					removed.add(b);
				}
			}
			
			for( Object r : removed ){
				if( r!=null && r instanceof Runnable){
					fireEvent(new JobQueueEvent(TaskManager.this, QueueAction.removeJob, (Runnable)r, q.size()));
				}
			}
			
			return res;
		}
		@Override
		public boolean removeAll(Collection<?> c) {
			Object[] before = toArray();
			boolean res = q.removeAll(c);
			Object[] after = toArray();
			
			Collection removed = new HashSet();
			for( Object b : before ){
				if( !Iterators.in(b,after) ){
					removed.add(b);
				}
			}
			
			for( Object r : removed ){
				if( r!=null && r instanceof Runnable){
					fireEvent(new JobQueueEvent(TaskManager.this, QueueAction.removeJob, (Runnable)r, q.size()));
				}
			}
			
			return res;
		}
		
		@Override
		public boolean remove(Object o) {
			boolean res = q.remove(o);
			if( res && o instanceof Runnable ){
				fireEvent(new JobQueueEvent(TaskManager.this, QueueAction.removeJob, (Runnable)o, q.size()));
			}
			return res;
		}
		
		@Override
		public Iterator<Runnable> iterator() {
			return q.iterator();
		}
		
		@Override
		public boolean isEmpty() {
			return q.isEmpty();
		}
		
		@Override
		public boolean containsAll(Collection<?> c) {
			return q.containsAll(c);
		}
		
		@Override
		public boolean contains(Object o) {
			return q.contains(o);
		}
		
		@Override
		public void clear() {
			Object[] before = toArray();
			q.clear();
			Object[] after = toArray();
			
			Collection removed = new HashSet();
			for( Object b : before ){
				if( !Iterators.in(b,after) ){
					removed.add(b);
				}
			}
			
			for( Object r : removed ){
				if( r!=null && r instanceof Runnable){
					fireEvent(new JobQueueEvent(TaskManager.this, QueueAction.removeJob, (Runnable)r, q.size()));
				}
			}
		}
		
		@Override
		public boolean addAll(Collection<? extends Runnable> c) {
			if( c!=null ){
				int co = 0;
				for( Runnable r : c ){
					// The cancel event built here is never fired, so it is never cancelled; each
					// job then goes through add, which fires its own addJob event.
					JobCancelQueueEvent e = new JobCancelQueueEvent(TaskManager.this, QueueAction.addJob, r, q.size());
					if( ! e.isCancel() ){
						if( add( r ) ){
							co++;
						}
					}
				}
				return co>0;
			}else{
				// A null collection is passed to the delegate, which is expected to throw a
				// NullPointerException.
				return q.addAll(c);
			}
		}

		@Override
		public Runnable remove() {
			Runnable res = q.remove();
			// The removeJob size is taken after removal, so it is the number of jobs still
			// waiting.
			if( res != null ){
				fireEvent(new JobQueueEvent(TaskManager.this, QueueAction.removeJob, res, q.size()));
			}
			return res;
		}

		@Override
		public Runnable poll() {
			Runnable res = q.poll();
			if( res != null ){
				fireEvent(new JobQueueEvent(TaskManager.this, QueueAction.removeJob, res, q.size()));
			}
			return res;
		}

		@Override
		public Runnable peek() {
			return q.peek();
		}

		@Override
		public boolean offer(Runnable r) {
			// The addJob event is fired before insertion with the current size, and a listener can
			// veto the insertion by setting cancel.
			JobCancelQueueEvent e = new JobCancelQueueEvent(TaskManager.this, QueueAction.addJob, r, q.size());
			fireEvent(e);
			if( e.isCancel() )return false;
			return q.offer(r);
		}

		@Override
		public Runnable element() {
			return q.element();
		}

		@Override
		public boolean add(Runnable r) {
			JobCancelQueueEvent e = new JobCancelQueueEvent(TaskManager.this, QueueAction.addJob, r, q.size());
			fireEvent(e);
			if( e.isCancel() )return false;
			return q.add(r);
		}
	}

	/**
	 * Очередь заданий
	 */
	private Queue<Runnable> jobs = null;
	
	/**
	 * Очередь заданий
	 */
	private Queue<Runnable> tjobs = null;
	
	/**
	 * Возвращает очередь заданий
	 * 
	 * @return очередь
	 */
	public final Queue<Runnable> getQueue(){
		// The backing queue and its event-firing proxy are created together; callers only ever
		// receive the proxy, so every change made through it produces events.
		if( jobs==null ){
			jobs = new LinkedBlockingQueue<Runnable>();
			tjobs = new TasksManagerQueue(jobs);
		}
		
		return tjobs;
	}
	
	/**
	 * Поток исполнения задач
	 */
	private class TaskThread extends Thread {
		public TaskThread(){
		}
		
		private Queue<Runnable> queue = null;
		private long sleepTimeout = 100;

		/**
		 * Возвращает таймаут сна потока, мс
		 * @return таймаут сна потока, мс
		 */
		public long getSleepTimeout() {
			return sleepTimeout;
		}

		/**
		 * Указывает таймаут сна поток, мс
		 * @param sleepTimeout таймаут сна потока, мс
		 */
		public void setSleepTimeout(long sleepTimeout) {
			this.sleepTimeout = sleepTimeout;
		}
		
		/**
		 * Возвращает очередь заданий для потока исполнения
		 * @return очередь заданий
		 */
		public Queue<Runnable> getQueue() {
			return queue;
		}
		
		/**
		 * Указывает очередь заданий для потока исполнения
		 * @param queue очередь заданий
		 */
		public void setQueue(Queue<Runnable> queue) {
			this.queue = queue;
		}
		
		public Runnable getTask(){
			if( queue==null )return null;
			return queue.poll();
		}
		
		@Override
		public void run() {
			fireEvent(new ThreadEvet(TaskManager.this, this, ThreadAction.started));
			while( true ){
				// The interrupt flag is checked before each poll, so a worker finishes its current
				// job before it stops.
				boolean stop = Thread.currentThread().isInterrupted(); 
				if( stop )break;
				
				try {
					Runnable r = getTask();
					if( r == null ){
						// An empty queue is polled again after a sleep instead of blocking, and an
						// interrupt during the sleep ends the worker.
						Thread.sleep(sleepTimeout);
						continue;
					}
					
					Throwable jobException = null;
					try{
						fireEvent(new JobExecuteEvent(TaskManager.this, this, ThreadAction.jobStart,r));
						r.run();
					}catch(Throwable ex){
						jobException = ex;
						logException(r, ex);
					}
					
					fireEvent(new JobExecuteEvent(TaskManager.this, this, ThreadAction.jobFinished,r,jobException));
				} catch (InterruptedException ex) {
					break;
				}
			}
			// The finished event is sent from the worker thread itself, unless the worker was
			// forcibly stopped.
			fireEvent(new ThreadEvet(TaskManager.this, this, ThreadAction.finished));
		}
		
		protected void logException(Runnable r, Throwable ex){
			Logger.getLogger(TaskManager.class.getName()).log(Level.SEVERE, null, ex);
		}
	}
	
	/**
	 * Потоки в пулле
	 */
	private List<Thread> threads = null;
	
	/**
	 * Создание потока для пулла
	 * Метод может переопределяться в подклассах.
	 * 
	 * @return Поток
	 */
	protected Thread createThread(){
		TaskThread tt = new TaskThread();
		tt.setSleepTimeout( getThreadSleepTimeout() );
		tt.setDaemon(isThreadDeamon());
		tt.setQueue(getQueue());
		return tt;
	}
	
	/**
	 * Инициализация пулла потоков
	 */
	private void initThreadPool(){
		int ps = getThreadPoolSize();
		// A size of zero or less leaves the pool untouched: no threads are created, no event is
		// sent, and an already running pool keeps its old threads.
		if( ps<=0 )return;
		// Restarting stops the previous threads first, so at most one set of workers polls the
		// queue and the old list is not leaked.
		if( threads!=null ) stop();
		
		threads = new ArrayList<>();
		for( int i=0;i<ps;i++ ){
			Thread t = createThread();
			threads.add(t);
			t.start();
		}
		
		// The started event reports the threads alive right after start(), which may be fewer than
		// the pool size if a worker has already exited.
		fireEvent(new ThreadPoolEvent(this, ThreadPoolAction.started, getLiveThreadsCount()));
	}
	
	/**
	 * Остановка всех потоков заданного пулла
	 * @param threads список потоков
	 */
	private void destroyThreads( Collection<Thread> threads ){
		if( threads==null )return;
		if( threads.size()<1 )return;
		
		// оповещение о том что хорошо бы потокам повеситься
		for( Thread t : threads ){
			t.interrupt();
		}
		
		// сколько ждать завершения работы
		long waitMax = getDestroyThreadTimeout();
		// A non-positive timeout falls back to one second; with the default of 15000 ms the loop
		// waits up to 15 s.
		if( waitMax <= 0 )waitMax = 1000;
		
		// сколько спать между проверками на завершение
		long sleep = waitMax / 10;
		if( sleep < 1 )sleep = 10;
		if( sleep > 100 )sleep = 100;
		
		// время старта
		Date dBegin = new Date();
		while( true ){
			Date dNow = new Date();
			
			int liveTheadCount = 0;
			for( Thread t : threads ){
				if( t.isAlive() ){
					// A worker can clear its interrupt flag, for example inside a job, so each
					// live thread is interrupted again on every pass.
					t.interrupt(); // повтороное апелляция к будесвду, тут нет ошибки
					liveTheadCount++;
				}
			}
			
			if( liveTheadCount==0 )return;
			
			long wait = dNow.getTime() - dBegin.getTime();
			// After the timeout, live threads are forcibly stopped, and the loop repeats until
			// none are alive; a thread that ignores stop keeps this loop spinning without
			// sleeping.
			if( wait > waitMax ){
				for( Thread t : threads ){
					if( t.isAlive() ){
						t.stop();
					}
				}
				continue;
			}
			
			try {
				Thread.sleep(sleep);
			} catch (InterruptedException ex) {
				// If the caller itself is interrupted while waiting, the remaining threads are
				// stopped at once and the method returns without confirming they died.
				for( Thread t : threads ){
					if( t.isAlive() ){
						t.stop();
					}
				}
				return;
			}
		}
	}
	
	/**
	 * Запуск пулла потоков
	 */
	public void start(){
		initThreadPool();
	}
	
	/**
	 * Остановка пулла потоков
	 */
	public void stop(){
		if( threads == null )return;
		
		// Destruction blocks until all workers have exited or been stopped, so the stopped event
		// below normally reports zero live threads.
		destroyThreads(threads);
		threads.clear();
		threads = null;
		
		// The list is already null here, so the live count in this event is always zero.
		fireEvent(new ThreadPoolEvent(this, ThreadPoolAction.stopped, getLiveThreadsCount()));
	}
	
	/**
	 * Проверка работает ли пулл потоков
	 * @return true - работает
	 */
	public boolean isRunning(){
		if( threads == null )return false;
		
		return getLiveThreadsCount()>0;
	}
	
	/**
	 * Возвращает количество живых в пулле потоков
	 * @return Количество потоков
	 */
	public int getLiveThreadsCount(){
		if( threads == null )return 0;
		int liveCount = 0;
		
		for( Thread t : threads ){
			if( t!=null && t.isAlive() )liveCount++;
		}
		
		return liveCount;
	}
	
	/**
	 * Добавление указанного числа потоков к пуллу
	 * @param count количество потоков
	 */
	public void addThreads(int count){
		if( count == 0 )return;
		// A negative count removes threads, then execution continues; the loop below does not run
		// for a negative count, and the started event is skipped.
		if( count < 0 ) removeThreads(-count);
		
		int liveCount = getLiveThreadsCount();
		// Before start() or after stop() the pool gets a new thread list.
		if( threads == null && count>0 )threads = new ArrayList<>();
		for( int i=0;i<count; i++ ){
			Thread t = createThread();
			threads.add(t);
			t.start();
		}
		
		// A started event is sent only when the pool goes from no live threads to some.
		if( liveCount == 0 && count>0 ){
			fireEvent(new ThreadPoolEvent(this, ThreadPoolAction.started, getLiveThreadsCount()));

		}
	}
	
	/**
	 * Удаляет заданное число потоков из пулла
	 * @param count число потоков < 0 ли > текущего числа потоков в пулле
	 * @return число удаленных потоков
	 */
	public int removeThreads(int count){
		if( count == 0 )return 0;
		// A negative count adds threads instead and reports zero removed.
		if( count < 0 ) { addThreads(-count); return 0; }
		if( threads == null )return 0;

		// The count is clamped to the pool size, so asking for 5 with 3 threads removes 3.
		int endIndex = (count > threads.size() ? threads.size() : count);
		if( endIndex == 0 )return 0;
		
		// The sublist is a view of the pool list, so clearing it removes the oldest threads from
		// the pool itself; no stopped event is sent even if the pool becomes empty.
		List<Thread> toRemove = threads.subList(0, endIndex);
		destroyThreads(toRemove);
		int removedCount = toRemove.size();
		toRemove.clear();
		
		return removedCount;
	}
}
