/*
 * Entries are keyed by the collection and path joined with a slash. The first entry stored for a
 * path also creates its file record as NOT_SAVED. getSynonyms keeps an entry when q is a substring
 * of its mapping or equals its category, then pages the result: start is clamped to the number of
 * hits and rows defaults to 10. For 12 hits with start 10, it returns entries 10 and 11 with a
 * total of 12. updateSynonym and deleteSynonym throw a 404 for an unknown id.
 */
package com.ixsadex.stubs;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.dataformat.csv.CsvMapper;
import com.fasterxml.jackson.dataformat.csv.CsvSchema;
import com.ixsadex.apollo.client.resources.SynonymsClientResource;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.rest.RequestParams;

import jakarta.inject.Singleton;
import jakarta.ws.rs.core.StreamingOutput;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Stand-in for the synonyms-editor service, not the real one: keeps synonym files and their entries
 * in memory, per collection and file path.
 */
@Singleton
public class SynonymsStandIn implements SynonymsClientResource {
  private static final CsvMapper CSV = (CsvMapper) new CsvMapper().configure(JsonGenerator.Feature.IGNORE_UNKNOWN, true);
  private static final CsvSchema COLUMNS = CsvSchema.builder()
      .addColumn("id").addColumn("mapping").addColumn("category").addColumn("enabled").build().withHeader();

  private final Map<String, Map<String, SynonymFile>> files = new ConcurrentHashMap<>();
  private final Map<String, Map<String, SynonymEntry>> entries = new ConcurrentHashMap<>();

  @Override
  public List<SynonymFile> listFiles(String collection) {
    return new ArrayList<>(files(collection).values());
  }

  @Override
  public void changeState(String collection, String path, SynonymFile synonymFile) {
    files(collection).put(path, synonymFile);
  }

  @Override
  public SynonymFile getFile(String collection, String path) {
    return Optional.ofNullable(files(collection).get(path))
        .orElseThrow(() -> new RESTError(404, "No synonym file " + path + " in " + collection));
  }

  @Override
  public SynonymItems getSynonyms(String collection, String path, RequestParams params) {
    final String q = params.getFirst("q");
    final List<SynonymEntry> found = entries(collection, path).values().stream()
        .filter(e -> q == null || e.mapping.contains(q) || q.equals(e.category))
        .collect(Collectors.toList());
    final int start = Math.min(found.size(), Integer.parseInt(Optional.ofNullable(params.getFirst("start")).orElse("0")));
    final int rows = Integer.parseInt(Optional.ofNullable(params.getFirst("rows")).orElse("10"));
    return new SynonymItems(found.size(), found.subList(start, Math.min(found.size(), start + rows)));
  }

  @Override
  public StreamingOutput exportToCsv(String collection, String path, RequestParams params) {
    final List<SynonymEntry> items = new ArrayList<>(entries(collection, path).values());
    return output -> CSV.writer(COLUMNS).writeValues(output).writeAll(items).close();
  }

  @Override
  public void importFromCsv(String collection, String path, InputStream csv) {
    try {
      CSV.readerFor(SynonymEntry.class).with(COLUMNS).<SynonymEntry>readValues(csv).readAll()
          .forEach(entry -> store(collection, path, entry));
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  @Override
  public SynonymEntry addSynonym(String collection, String path, SynonymEntry entry, Boolean commit, String userName) {
    entry.user = userName;
    entry.modified = new Date();
    return store(collection, path, entry);
  }

  @Override
  public SynonymEntry updateSynonym(String collection, String path, String id, SynonymEntry entry, Boolean commit, String userName) {
    known(collection, path, id);
    entry.id = id;
    return addSynonym(collection, path, entry, commit, userName);
  }

  @Override
  public void deleteSynonym(String collection, String path, String id, Boolean commit) {
    known(collection, path, id);
    entries(collection, path).remove(id);
  }

  @Override
  public List<String> getSuggestions(String collection, String path, String field, String q) {
    return entries(collection, path).values().stream()
        .flatMap(e -> "category".equals(field) ? Stream.ofNullable(e.category) : Stream.of(e.mapping.split("=>|,")))
        .map(String::trim)
        .filter(term -> term.startsWith(q))
        .distinct().sorted().collect(Collectors.toList());
  }

  private SynonymEntry store(String collection, String path, SynonymEntry entry) {
    files(collection).putIfAbsent(path, new SynonymFile(path, SynonymFile.State.NOT_SAVED));
    entries(collection, path).put(entry.id, entry);
    return entry;
  }

  private void known(String collection, String path, String id) {
    if (!entries(collection, path).containsKey(id)) {
      throw new RESTError(404, "No synonym " + id + " in " + path);
    }
  }

  private Map<String, SynonymFile> files(String collection) {
    return files.computeIfAbsent(collection, c -> new ConcurrentHashMap<>());
  }

  private Map<String, SynonymEntry> entries(String collection, String path) {
    return entries.computeIfAbsent(collection + "/" + path, k -> Collections.synchronizedMap(new LinkedHashMap<>()));
  }
}
