/*
 * Holds one pub/sub dispatcher per connector type in a Guava cache, and builds it on the first
 * register call for that type from a message handler wired to a new fetch-manager registry. Only
 * that first call starts the dispatcher. unregister and close stop dispatchers and then evict
 * them. A JobMonitoringService made in the constructor calls back into stopIresponsiveJob with a
 * config id, and that call is passed on to a registered dispatcher. close shuts the monitor down
 * before it stops the dispatchers.
 */
package com.ixsadex.connectors.client;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.ixsadex.connectors.client.pubsub.core.ClientPubSubDispatcher;
import com.ixsadex.connectors.plugin.RuntimeContext;
import com.ixsadex.connectors.plugin.api.Connector;
import com.ixsadex.connectors.plugin.controller.FetchManagerRegistry;
import com.ixsadex.connectors.plugin.parsing.PluginParsingComponentProvider;
import com.ixsadex.fusion.connector.plugin.api.cache.CacheManager;

import java.io.Closeable;
import java.io.IOException;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Store and manage connectors in process.
 *
 */
public class ClientConnectorRegistry implements ConnectorRegistry<Connector>, Closeable {

  private static final Logger logger = LoggerFactory.getLogger(ClientConnectorRegistry.class);
  /**
   * Each registry owns its monitor, which close() shuts down.
   */
  private final JobMonitoringService jobMonitoringService;

  private final PluginParsingComponentProvider pluginParsingComponentProvider;
  /**
   * Serves as a map keyed by connector type with no size or expiry limit set; get(key, loader)
   * builds at most one dispatcher per type, even under concurrent register calls.
   */
  private final Cache<String, ClientPubSubDispatcher> connectors = CacheBuilder.newBuilder().build();
  private final Function<ClientMessageHandler, ClientPubSubDispatcher> pubSubFactory;
  private final RuntimeContext runtimeContext;
  private final CacheManager<String> cacheManager;
  private final AsyncParsingClient parsingClient;

  public ClientConnectorRegistry(Function<ClientMessageHandler, ClientPubSubDispatcher> pubSubFactory,
      PluginParsingComponentProvider pluginParsingComponentProvider, RuntimeContext runtimeContext,
      CacheManager<String> cacheManager, AsyncParsingClient parsingClient) {
    this.pubSubFactory = pubSubFactory;
    this.pluginParsingComponentProvider = pluginParsingComponentProvider;
    this.runtimeContext = runtimeContext;
    this.cacheManager = cacheManager;
    this.parsingClient = parsingClient;

    // The monitor's callback is this instance's stopIresponsiveJob, so what it reports reaches
    // only the dispatchers held in this registry.
    jobMonitoringService = new JobMonitoringService(100000L, 5000L, this::stopIresponsiveJob);
  }

  private void stopIresponsiveJob(String configId) {
    final Set<String> keys = connectors.asMap().keySet();
    // With no connector registered there is no dispatcher that could stop the job.
    if (keys.size() == 0) {
      return;
    }
    // Only the dispatcher of the first key in the map's iteration order receives the request.
    final String connectorType = keys.toArray(new String[0])[0];
    // The key was read from the map a moment earlier, so this returns null if another thread
    // unregistered in between; then there is no dispatcher to ask.
    final ClientPubSubDispatcher dispatcher = connectors.getIfPresent(connectorType);
    if (dispatcher != null) {
      dispatcher.stopIresponsiveJob(configId);
    }
  }

  @Override
  public void unregister(Connector connector) {
    logger.info("Unregistering connector: {}", connector);
    // Lookup is by type alone, so any connector of the same type finds and removes the dispatcher.
    final ClientPubSubDispatcher dispatcher = connectors.getIfPresent(connector.getType());
    if (dispatcher == null) {
      logger.warn("Unable to unregister connector; not found in registry.");
    } else {
      // The dispatcher is stopped before eviction, so a later register of this type builds and
      // starts a fresh one.
      dispatcher.stop();
      connectors.invalidate(connector.getType());
    }
  }

  @Override
  public void register(Connector connector) {
    logger.info("Registering connector: {}", connector);
    try {
      // The loader runs only when no dispatcher is cached for the type, so a true flag marks the
      // first registration.
      final AtomicBoolean initialRegistration = new AtomicBoolean();
      final ClientPubSubDispatcher dispatcher = connectors.get(connector.getType(), () -> {
        initialRegistration.set(true);
        // Each new dispatcher's handler gets its own random tag.
        final String tag = UUID.randomUUID().toString();
        final FetchManagerRegistry fetchManagerRegistry = new FetchManagerRegistry(connector, pluginParsingComponentProvider,
            cacheManager, parsingClient);
        final ClientMessageHandler messageHandler = new ClientMessageHandler(tag,
            connector,
            fetchManagerRegistry,
            runtimeContext);
        return pubSubFactory.apply(messageHandler);
      });
      if (initialRegistration.get()) {
        // A repeated register for a type leaves the running dispatcher as it is and only logs a
        // warning.
        dispatcher.start();
      } else {
        logger.warn("Already registered connector: {}", connector);
      }
    } catch (ExecutionException e) {
      // Guava raises ExecutionException when the loader throws a checked exception; it is rethrown
      // unchecked here.
      throw new RuntimeException("Error while registering connector", e);
    }
  }

  @Override
  public void close() throws IOException {
    logger.info("Closing");
    jobMonitoringService.close();
    final Set<String> keys = connectors.asMap().keySet();
    // The key set is a live view of the cache; removing entries while walking it does not throw
    // ConcurrentModificationException.
    keys.forEach(k -> {
      final ClientPubSubDispatcher dispatcher = connectors.getIfPresent(k);
      dispatcher.stop();
      connectors.invalidate(k);
    });
  }


}
