/*
 * Checks how ClientConnectorRegistry manages dispatchers through the factory it is given. The
 * registry should create and start one dispatcher per connector type on first registration, and
 * stop it on unregister or close. A second test covers JobMonitoringService handing expired jobs
 * to its terminator. Dispatchers record their calls as strings so the order of start and stop
 * calls can be compared as lists.
 */
package com.ixsadex.connectors.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.ixsadex.connectors.client.pubsub.core.ClientPubSubDispatcher;
import com.ixsadex.connectors.plugin.RuntimeContext;
import com.ixsadex.connectors.plugin.api.Connector;
import com.ixsadex.connectors.plugin.parsing.PluginParsingComponentProvider;
import com.ixsadex.fusion.connector.plugin.api.cache.CacheManager;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

class ClientConnectorRegistryTest {

  /** The caller's dispatcher: records what the registry asks of it. */
  static class RecordingDispatcher implements ClientPubSubDispatcher {
    final ClientMessageHandler handler;
    final List<String> calls = new ArrayList<>();

    RecordingDispatcher(ClientMessageHandler handler) {
      this.handler = handler;
    }

    @Override
    public void start() {
      calls.add("start");
    }

    @Override
    public void stop() {
      calls.add("stop");
    }

    @Override
    public void stopIresponsiveJob(String configId) {
      calls.add("stop " + configId);
    }
  }

  /**
   * The proxy answers getType with the type and every other method with a String, so only methods
   * returning String or Object can be called on it.
   */
  private static Connector connector(String type) {
    return (Connector) Proxy.newProxyInstance(Connector.class.getClassLoader(), new Class<?>[]{Connector.class},
        (proxy, method, args) -> method.getName().equals("getType") ? type : "connector " + type);
  }

  @Test
  @SuppressWarnings("unchecked")
  void connectorsGetOneStartedDispatcherPerTypeUntilUnregisteredOrClosed() throws Exception {
    final List<RecordingDispatcher> dispatchers = new ArrayList<>();
    final RuntimeContext runtime = new RuntimeContext("runtime-1");
    final CacheManager<String> cacheManager = new CacheManager<>() { };
    // Each dispatcher built is appended to the list, so the list's size and order show when the
    // registry asked for a new one.
    final ClientConnectorRegistry registry = new ClientConnectorRegistry(handler -> {
      dispatchers.add(new RecordingDispatcher(handler));
      return dispatchers.get(dispatchers.size() - 1);
    }, new PluginParsingComponentProvider() { }, runtime, cacheManager, null);
    final Connector web = connector("web");

    registry.register(web);
    registry.register(connector("file"));
    // A second "web" connector reuses the existing web dispatcher, so only two dispatchers exist
    // and neither is started twice.
    registry.register(connector("web"));
    assertEquals(2, dispatchers.size());
    final RecordingDispatcher webDispatcher = dispatchers.get(0);
    final RecordingDispatcher fileDispatcher = dispatchers.get(1);
    assertSame(web, webDispatcher.handler.getConnector());
    assertSame(runtime, webDispatcher.handler.getRuntimeContext());
    assertSame(cacheManager, webDispatcher.handler.getFetchManagerRegistry().getCacheManager());
    assertEquals(List.of("start"), webDispatcher.calls);

    registry.unregister(web);
    // Unregistering a type that was never registered changes no dispatcher.
    registry.unregister(connector("db"));
    assertEquals(List.of("start", "stop"), webDispatcher.calls);
    assertEquals(List.of("start"), fileDispatcher.calls);

    // An expired job goes from the registry's job monitor to a registered dispatcher.
    final Field terminator = JobMonitoringService.class.getDeclaredField("jobTerminator");
    terminator.setAccessible(true);
    ((Consumer<String>) terminator.get(JobMonitoringService.getInstance())).accept("config-1");
    assertEquals(List.of("start", "stop config-1"), fileDispatcher.calls);

    registry.close();
    assertEquals(List.of("start", "stop config-1", "stop"), fileDispatcher.calls);
    // The web dispatcher, already stopped by unregister, is not stopped again by close.
    assertEquals(2, webDispatcher.calls.size());
  }

  @Test
  void expiredJobsReachTheTerminatorOnceUntilActiveAgain() throws Exception {
    final BlockingQueue<String> terminated = new LinkedBlockingQueue<>();
    final JobMonitoringService monitor = new JobMonitoringService(200, 50, terminated::add);
    monitor.jobIsActive("expiring");
    monitor.jobIsActive("ended");
    // An ended job is no longer watched, so only "expiring" reaches the terminator.
    monitor.endJob("ended");
    assertEquals("expiring", terminated.poll(5, TimeUnit.SECONDS));
    // An expired job is reported once and not again on later checks.
    assertNull(terminated.poll(600, TimeUnit.MILLISECONDS));
    // Marking the job active again lets it expire and be reported a second time.
    monitor.jobIsActive("expiring");
    assertEquals("expiring", terminated.poll(5, TimeUnit.SECONDS));
    monitor.close();
  }
}
