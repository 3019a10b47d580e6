/**
 * A job queued on TaskPool; one of its worker threads runs it.
 */
public interface PoolTask
{
  /**
   * Runs on a worker thread, so it must hand shared state back safely.
   */
  public abstract void run();
}
