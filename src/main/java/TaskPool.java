/*
 * Holds a singleton FIFO queue of PoolTask objects, shared with five TaskWorker instances built at
 * construction. init must run before getInstance returns non-null, and enqueue and dequeue share
 * one static lock.
 */
import java.util.Vector;

public final class TaskPool
{
  private static byte[] lock = new byte[0];

  private static TaskPool instance;

  private Vector queue = new Vector();
  private TaskWorker[] workers;

  private TaskPool() {
    this.workers = new TaskWorker[5];
    for (byte b = 0; b < 5; b++)
      this.workers[b] = new TaskWorker(this);
  }

  public final void enqueue(PoolTask task) {
    synchronized (lock) {
      this.queue.addElement(task);
    }
  }

  /**
   * Returns null when the queue is empty; otherwise it removes and returns the oldest task.
   */
  private PoolTask dequeue() {
    synchronized (lock) {
      if (this.queue.isEmpty()) return null;

      PoolTask task = (PoolTask)this.queue.elementAt(0);
      this.queue.removeElement(task);

      return task;
    }
  }

  public static void init()
  {
    if (instance == null) instance = new TaskPool();
  }

  public static TaskPool getInstance()
  {
    return instance;
  }

  static Vector getQueue(TaskPool pool) {
    return pool.queue;
  }

  static PoolTask dequeueOf(TaskPool pool) {
    return pool.dequeue();
  }
}
