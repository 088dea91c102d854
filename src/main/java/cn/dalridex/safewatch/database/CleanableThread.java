package cn.dalridex.safewatch.database;

/**
 * 执行任务的线程：任务至少执行一次，之后只要没有停止就继续执行（推消息轮询用 setStopped(false) 保持循环）。
 * clean() 执行清理并中断线程。
 */
public class CleanableThread extends Thread {
	private final Runnable task;
	/** 是否停止；一般的请求只执行一次 **/
	private volatile boolean stopped = true;
	private volatile Cleanable cleanable;

	public CleanableThread(Runnable task) {
		this.task = task;
	}

	@Override
	public void run() {
		// The task runs at least once, even if the thread was already stopped.
		do {
			task.run();
		} while (!stopped);
	}

	public void setStopped(boolean stopped) {
		this.stopped = stopped;
	}

	public void setCleanable(Cleanable cleanable) {
		this.cleanable = cleanable;
	}

	/**
	 * 停止循环，执行清理，并中断线程
	 */
	public void clean() {
		// stopped is set first, so the loop ends after the current run of the task.
		stopped = true;
		Cleanable c = cleanable;
		if (c != null) {
			c.clean();
		}
		interrupt();
	}
}
