/**
 * One worker thread of TaskPool. It starts itself on construction and then loops forever: take
 * the next queued PoolTask and run it, or sleep about 20 ms when the queue is empty.
 */
final class TaskWorker implements Runnable {
   /**
    * The queue this worker drains.
    */
   private final TaskPool pool;

   TaskWorker(TaskPool pool) {
      this.pool = pool;
      // The thread starts inside the constructor, so the worker polls the pool as soon as it is
      // built.
      new Thread(this).start();
   }

   public final void run() {
      while (true) {
         // A null result means the queue was empty.
         PoolTask task = TaskPool.dequeueOf(this.pool);
         if (task != null) {
            // A failing job is printed and the worker goes on with the next one.
            try {
               task.run();
            } catch (Exception e) {
               e.printStackTrace();
            }
         } else {
            try {
               Thread.sleep(20L);
            } catch (InterruptedException e) {
               e.printStackTrace();
            }
         }
      }
   }
}
