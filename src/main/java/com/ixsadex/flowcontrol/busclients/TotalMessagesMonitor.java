/*
 * increment and getCount share one AtomicLong, so several threads may count at once.
 */
package com.ixsadex.flowcontrol.busclients;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts the messages of one stream.
 */
public abstract class TotalMessagesMonitor {
  private final AtomicLong count = new AtomicLong();

  public void increment() {
    count.incrementAndGet();
  }

  public long getCount() {
    return count.get();
  }
}
