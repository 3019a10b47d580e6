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

  public final void enqueue(Task2 paramRunnable) {
    synchronized (lock) {
      this.queue.addElement(paramRunnable);
    }
  }

  private Task2 dequeue() {
    synchronized (lock) {
      if (this.queue.isEmpty()) return null;

      Task2 localRunnable = (Task2)this.queue.elementAt(0);
      this.queue.removeElement(localRunnable);

      return localRunnable;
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

  static Vector getQueue(TaskPool paramTaskPool) {
    return paramTaskPool.queue;
  }

  static Task2 dequeueOf(TaskPool paramTaskPool) {
    return paramTaskPool.dequeue();
  }
}
