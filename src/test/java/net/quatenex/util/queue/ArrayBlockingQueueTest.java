/*
 * Checks that ArrayBlockingQueue keeps first-in first-out order as its slots are reused, and that
 * a timed poll on an empty queue returns null only after waiting.
 */
package net.quatenex.util.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ArrayBlockingQueueTest
{
  @Test
  public void keepsOrderAcrossTheWrapOfItsRing() throws InterruptedException {
    // Capacity 3: two puts and a take, then two more puts, so four elements pass through with at
    // most three held at once, and they must come out in put order.
    ArrayBlockingQueue queue = new ArrayBlockingQueue(3);
    queue.put("a");
    queue.put("b");
    assertEquals("a", queue.take());
    queue.put("c");
    queue.put("d");
    assertEquals(3, queue.size());
    assertEquals("b", queue.take());
    assertEquals("c", queue.poll(100));
    assertEquals("d", queue.take());
  }

  @Test
  public void pollOnAnEmptyQueueReturnsNullAfterItsTimeout() throws InterruptedException {
    ArrayBlockingQueue queue = new ArrayBlockingQueue(3);
    long start = System.nanoTime();
    // The empty poll must return null and take at least 150 ms of the 200 asked, which leaves room
    // for timer slack.
    assertNull(queue.poll(200));
    assertEquals(true, System.nanoTime() - start >= 150000000L);
  }
}
