/*
 * A bounded first-in, first-out queue of non-null objects kept in a fixed circular array. put
 * waits while the queue is full, take waits while it is empty, and poll waits at most once. Every
 * index and count change happens under the one AWAIT_LOCK monitor, which all public methods except
 * capability hold. Waits are capped at 500 ms and sit in loops, so a waiter rechecks count even
 * when a notify wakes a different thread.
 */
package net.quatenex.util.queue;

import org.apache.log4j.Logger;

public class ArrayBlockingQueue
{
  Logger logger = Logger.getLogger(ArrayBlockingQueue.class);

  private final Object[] items;
  private transient int takeIndex;
  private transient int putIndex;
  private int count;
  private final int WAIT_TIME = 500;

  private final Object AWAIT_LOCK = new Object();

  /**
   * A capacity of zero makes every put and take wait forever, because count equals length from the
   * start.
   */
  public ArrayBlockingQueue(int capability) {
    this.items = new Object[capability];
  }

  /**
   * Advances a circular index and wraps to 0 at the array end; with capacity 5, inc(4) is 0.
   */
  private final int inc(int i)
  {
    ++i; return i == this.items.length ? 0 : i;
  }

  /**
   * Callers must hold AWAIT_LOCK and have checked that a slot is free; notify wakes one thread
   * waiting on the monitor.
   */
  private void insert(Object x) {
    this.items[this.putIndex] = x;
    this.putIndex = inc(this.putIndex);
    ++this.count;
    synchronized (this.AWAIT_LOCK) {
      this.AWAIT_LOCK.notify();
    }
  }

  private Object extract()
  {
    Object x = this.items[this.takeIndex];
    // Clears the slot so the queue keeps no reference to a removed item.
    this.items[this.takeIndex] = null;
    this.takeIndex = inc(this.takeIndex);
    --this.count;
    synchronized (this.AWAIT_LOCK) {
      this.AWAIT_LOCK.notify();
    }
    return x;
  }

  public void put(Object o) throws InterruptedException {
    if (o == null) throw new NullPointerException();
    synchronized (this.AWAIT_LOCK) {
      boolean logged = false;
      // The warning is logged once per call, then count is rechecked after each wakeup or timeout.
      while (this.count == this.items.length) {
        if (!logged) {
          this.logger.warn(new StringBuilder().append("queue is fulled,size:[").append(this.count).append("]").toString());
          logged = true;
        }
        this.AWAIT_LOCK.wait(WAIT_TIME);
      }
      insert(o);
    }
  }

  public Object take() throws InterruptedException {
    synchronized (this.AWAIT_LOCK) {
      while (this.count == 0)
        this.AWAIT_LOCK.wait(WAIT_TIME);
      return extract();
    }
  }

  /**
   * Returns the head at once if present; a timeout of zero or less returns null without waiting.
   */
  public Object poll(long milliTimeout)
    throws InterruptedException
  {
    synchronized (this.AWAIT_LOCK) {
      while (true) {
        if (this.count != 0) {
          return extract();
        }
        if (milliTimeout <= 0L) return null;
        // waits a single time; if the queue is still empty afterwards, null is returned
        this.AWAIT_LOCK.wait(milliTimeout);
        milliTimeout = 0L;
      }
    }
  }

  public int size()
  {
    synchronized (this.AWAIT_LOCK) {
      return this.count;
    }
  }

  /**
   * Nulls only the occupied slots by walking count positions from takeIndex, then resets both
   * indexes to 0 and wakes one waiter, such as a blocked put.
   */
  public void clear()
  {
    synchronized (this.AWAIT_LOCK) {
      int i = this.takeIndex;
      for (int k = this.count; k-- > 0; ) {
        this.items[i] = null;
        i = inc(i);
      }
      this.count = 0;
      this.putIndex = 0;
      this.takeIndex = 0;
      this.AWAIT_LOCK.notify();
    }
  }

  /**
   * Returns the fixed array length, not the item count.
   */
  public int capability()
  {
    return this.items.length;
  }
}
