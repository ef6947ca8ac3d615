/*
 * Starts an in-process server with only the synonyms handler and adds two entries to one file
 * through a client proxy. It then searches that file with q=tv and prints each match's type,
 * mapping and user. The finally block stops the server even when a call throws.
 */
package com.ixsadex.apollo.client;

import com.ixsadex.apollo.client.resources.SynonymsClientResource;
import com.ixsadex.apollo.client.resources.SynonymsClientResource.SynonymEntry;
import com.ixsadex.apollo.rest.RequestParams;
import com.ixsadex.stubs.RestStandIns;
import com.ixsadex.stubs.SynonymsStandIn;
import com.sun.net.httpserver.HttpServer;

/**
 * The README's example: a synonyms client against the synonyms stand-in.
 */
public class SynonymsExample {

  public static void main(String[] args) {
    final HttpServer server = RestStandIns.serve(SynonymsStandIn.class);
    try {
      final SynonymsClientResource synonyms =
          ClientResourceFactory.create(SynonymsClientResource.class, RestStandIns.baseUrl(server));
      synonyms.addSynonym("products", "synonyms.txt", new SynonymEntry("sick=>ill"), true, "ana");
      synonyms.addSynonym("products", "synonyms.txt", new SynonymEntry("tv,television"), true, "ana");
      final RequestParams params = new RequestParams();
      params.add("q", "tv");
      synonyms.getSynonyms("products", "synonyms.txt", params).items
          .forEach(entry -> System.out.println(entry.getType() + " " + entry.mapping + " by " + entry.user));
    } finally {
      server.stop(0);
    }
  }
}
