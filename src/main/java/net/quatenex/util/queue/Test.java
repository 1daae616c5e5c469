/*
 * Exercises the queue with one shared five-slot instance. Each Sender puts 100 numbered strings,
 * and each Receiver takes and prints items without end. main builds six senders but starts only
 * the first, plus both receivers. So 100 messages flow, and then the receivers keep waiting in
 * take.
 */
package net.quatenex.util.queue;

public class Test
{
  static ArrayBlockingQueue aq = new ArrayBlockingQueue(5);

  public static void main(String[] args) {
    Thread send1 = new Thread(new Sender("send111", aq));
    Thread send2 = new Thread(new Sender("send222", aq));
    Thread send3 = new Thread(new Sender("send333", aq));
    Thread send4 = new Thread(new Sender("send444", aq));
    Thread send5 = new Thread(new Sender("send555", aq));
    Thread send6 = new Thread(new Sender("send666", aq));
    Thread receive1 = new Thread(new Receiver("receive111", aq));
    Thread receive2 = new Thread(new Receiver("receive222", aq));

    send1.start();

    receive1.start();
    receive2.start();
  }

  static class Sender implements Runnable
  {
    ArrayBlockingQueue aqSend;
    String name;

    Sender(String name, ArrayBlockingQueue _aq)
    {
      this.aqSend = _aq;
      this.name = name;
    }

    public void run()
    {
      // Each put blocks while all five slots are full, so the sender is paced by the receivers; an
      // interrupt skips that message and moves on.
      for (int i = 0; i < 100; ++i)
        try {
          this.aqSend.put(new StringBuilder().append("[").append(this.name).append("]Are you ok ").append(i).toString());
        }
        catch (InterruptedException ex)
        {
          ex.printStackTrace();
        }
    }
  }

  static class Receiver implements Runnable
  {
    ArrayBlockingQueue aqReceive;
    String name;

    Receiver(String name, ArrayBlockingQueue _aq)
    {
      this.aqReceive = _aq;
      this.name = name;
    }

    /**
     * The loop never ends, so the receiver threads keep the JVM running after the sender finishes.
     */
    public void run() {
      int ii = 0;
      while (true)
        try
        {
          // ii counts only this receiver's messages, so the two counters together add up to the
          // total taken.
          System.out.println(new StringBuilder().append("[").append(this.name).append("], ").append(++ii).append(", ").append(this.aqReceive.take()).toString());
        }
        catch (InterruptedException ex) {
          ex.printStackTrace();
        }
    }
  }
}
