/*
 * Declares the JAX-RS client contract for editing a collection's synonym files, plus the JSON
 * types it exchanges. A caller lists files with their editing states, reads or changes one file's
 * state, then browses, exports, imports, adds, updates or deletes entries within that file.
 * Several methods share a URL and verb and are chosen only by media type, and the {path:.*}
 * templates let a file path contain slashes. SynonymEntry works out its synonym type from its
 * mapping text and compares entries by id, mapping, category and enabled.
 */
package com.ixsadex.apollo.client.resources;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.rest.RequestParams;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.StreamingOutput;

import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Every method binds the {collection} segment of this base path, so each takes the collection name
 * as its first argument.
 */
@ServiceName("synonyms-editor")
@Path("/collections/{collection}/synonyms")
public interface SynonymsClientResource
{
  /**
   * Return a list of synonym files along with their editing states.
   */
  @GET
  @Operation(summary = "Return a list of synonym files along with their editing READY/NOT_READY/NOT_SAVED states")
  @Produces(MediaType.APPLICATION_JSON)
  List<SynonymFile> listFiles(@PathParam("collection")
                         @Parameter(name = "The name of a collection") String collection) throws RESTError;

  /**
   * The .* template also matches slashes, so a path like a/b.txt fits here; JAX-RS prefers
   * templates with more literal characters, which routes PUTs on .../items/{id} to updateSynonym
   * instead of this method.
   */
  @PUT
  @Path("{path:.*}")
  @Operation(summary = "Change a synonym file's state")
  @Consumes(MediaType.APPLICATION_JSON)
  void changeState(@PathParam("collection") @Parameter(name = "The name of a collection") String collection,
                           @PathParam("path") @Parameter(name = "The path to a synonym file") String path,
                           @Parameter(name = "JSON-formatted list of synonyms") SynonymFile synonymFile )
          throws RESTError;

  /**
   * Return READY/NOT_READY status for the specified synonym file.
   */
  @GET
  @Path("{path:.*}")
  @Operation(summary = "Return editing READY/NOT_READY status for a single synonym file (or 404)")
  @Produces(MediaType.APPLICATION_JSON)
  SynonymFile getFile(@PathParam("collection") @Parameter(name = "The name of a collection") String collection,
                           @PathParam("path") @Parameter(name = "The path to a synonym file") String path)
          throws RESTError;

  /**
   * Search or browse for entries in a synonyms file.
   */
  @GET
  @Path("{path:.*}/items")
  @Operation(summary = "Search or browse for entries in a synonyms file")
  @Produces(MediaType.APPLICATION_JSON)
  SynonymItems getSynonyms(@PathParam("collection") @Parameter(name = "The name of a collection") String collection,
                                  @PathParam("path") @Parameter(name = "The path to a synonym file") String path,
                                  @Context RequestParams params) throws RESTError;

  /**
   * Export synonyms to CSV format.
   */
  @GET
  @Path("{path:.*}/items")
  @Operation(summary = "Export synonyms as a CSV file")
  @Produces("text/csv; qs=0.9")
  StreamingOutput exportToCsv(@PathParam("collection") @Parameter(name = "The name of a collection") String collection,
                                             @PathParam("path") @Parameter(name = "The path to a synonym file") String path,
                                             @Context RequestParams params) throws RESTError;

  /**
   * Import synonyms from CSV format.
   */
  @POST
  @Path("{path:.*}/items")
  @Operation(summary = "Import synonyms in CSV format")
  @Consumes("text/csv; qs=0.9")
  void importFromCsv(@PathParam("collection") @Parameter(name = "The name of a collection") String collection,
                                  @PathParam("path") @Parameter(name = "The path to a synonym file") String path,
                                  @Parameter(name = "CSV-formatted list of synonyms") InputStream csv ) throws RESTError;

  /**
   * Adds a new entry to a synonyms file.
   */
  @POST
  @Path("{path:.*}/items")
  @Operation(summary = "Add a new entry to a synonyms file")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  SynonymEntry addSynonym(@PathParam("collection") @Parameter(name = "The name of a collection") String collection,
                 @PathParam("path") @Parameter(name = "The path to a synonym file") String path,
                 @Parameter(name = "JSON-formatted synonym entries") SynonymEntry entry, @QueryParam("commit") @Parameter(name = "If true, commit the change to Solr immediately instead of asynchronously") @DefaultValue("true") Boolean commit, @HeaderParam("fusion-user-name") @Parameter(name = "The Fusion user for authentication") String userName )
          throws RESTError;

  /**
   * Updates an entry in a synonyms file.
   */
  @PUT
  @Path("{path:.*}/items/{id}")
  @Operation(summary = "Update an entry in a synonyms file")
  @Consumes(MediaType.APPLICATION_JSON) 
  @Produces(MediaType.APPLICATION_JSON)
  SynonymEntry updateSynonym(@PathParam("collection") @Parameter(name = "The name of a collection") String collection,
                 @PathParam("path") @Parameter(name = "The path to a synonym file") String path,
                 @PathParam("id") @Parameter(name = "The unique ID of the synonym entry") String id,
                 @Parameter(name = "JSON-formatted synonym entries") SynonymEntry entry, @QueryParam("commit") @Parameter(name = "If true, commit the change to Solr immediately instead of asynchronously") @DefaultValue("true") Boolean commit, @HeaderParam("fusion-user-name") @Parameter(name = "The Fusion user for authentication") String userName )
          throws RESTError;

  /**
   * Deletes an entry in a synonyms file.
   */
  @DELETE
  @Path("{path:.*}/items/{id}")
  @Operation(summary = "Delete an entry in a synonyms file")
  void deleteSynonym(@PathParam("collection") @Parameter(name = "The name of a collection") String collection,
                     @PathParam("path") @Parameter(name = "The path to a synonym file") String path,
                     @PathParam("id") @Parameter(name = "The unique ID of the synonym entry") String id, @QueryParam("commit") @Parameter(name = "If true, commit the change to Solr immediately instead of asynchronously") @DefaultValue("true") Boolean commit )
          throws RESTError;

  /**
   * Returns term suggestions for a given query and field.
   */
  @GET
  @Path("{path:.*}/suggestions")
  @Deprecated
  @Operation(summary = "Get term suggestions from synonyms/categories/comments for autocomplete/autosuggest purposes")
  @Produces(MediaType.APPLICATION_JSON)
  List<String> getSuggestions(@PathParam("collection") @Parameter(name = "The name of a collection") String collection, @PathParam("path") @Parameter(name = "The path to a synonym file") String path, @QueryParam("field") @Parameter(name = "The field to search") String field, @QueryParam("q") @Parameter(name = "The query term for which to get suggestions") String q ) throws RESTError;

  /**
   * Carries one file's path and editing state; Jackson builds it through the annotated
   * constructor, so both JSON properties map straight to the public fields, and by default either
   * is null when absent from the input.
   */
  public static class SynonymFile
  {
    /**
     * Jackson maps these by constant name by default, so JSON state values must be exactly
     * NOT_READY, READY or NOT_SAVED.
     */
    public static enum State {
      NOT_READY,
      READY,
      NOT_SAVED;
    }

    public String path;
    public State state;

    @JsonCreator
    public SynonymFile(@JsonProperty("path") String path, @JsonProperty("state") State state )
    {
      this.path = path;
      this.state = state;
    }
  }

  /**
   * Simple JSON (de)serializable class representing a single top-level synonym:
   *   {
   *     "id": "Ah45Lj93Lk920",    // optional
   *     "mapping": "sick=>ill",
   *     "category": "Medical",    // optional
   *   }
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  @JsonSerialize( include=JsonSerialize.Inclusion.NON_EMPTY )
  @JsonPropertyOrder( {"id", "mapping", "category", "enabled", "modified", "user"} )
  public static class SynonymEntry
  {
    // Not stored on the entry: getType derives it from the mapping on each call.
    public static enum Type {
      EXPLICIT,
      EQUIVALENT;
    }

    // Only id and mapping go through the creator; Jackson fills the other public fields directly,
    // and the NON_EMPTY rule leaves null values, such as a missing category, out of the output.
    public String id;
    public String mapping;
    public String category;
    public Date modified;
    public String user;
    // Defaults to true, so an entry read from JSON without an enabled property counts as enabled.
    public boolean enabled = true;

    // Passes a null id, which makes the main constructor assign a fresh random UUID.
    public SynonymEntry(String mapping)
    {
      this(null, mapping);
    }

    // Marked as the Jackson creator, so deserialization goes through the id check below rather
    // than a no-argument constructor.
    @JsonCreator
    public SynonymEntry(@JsonProperty("id") String id, @JsonProperty("mapping") String mapping )
    {
      // A null id, whether from this caller or from JSON that omits id, gets a new random UUID;
      // parsing the same id-less JSON twice therefore yields entries with different ids that are
      // not equal.
      if ( id == null ) {
        this.id = UUID.randomUUID().toString();
      } else {
        this.id = id;
      }
      this.mapping = mapping;
    }

    /**
     * Return the type of synonym.
     * @return {@link Type#EXPLICIT}, {@link Type#EQUIVALENT}, or {@code null} if the mapping is not yet set.
     */
    @JsonProperty
    public Type getType()
    {
      // Any occurrence of => makes the mapping explicit: "sick=>ill" gives EXPLICIT, while
      // "sick,ill" gives EQUIVALENT. The @JsonProperty annotation also writes the result out as a
      // type property.
      if ( mapping != null ) {
        if ( mapping.contains("=>") ) {
            return Type.EXPLICIT;
        } else {
            return Type.EQUIVALENT;
        }
      }
      return null;
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares (category, enabled, id and mapping), so
        // modified and user never affect hashing; 1231 and 1237 are the values Boolean.hashCode
        // gives for true and false.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((category == null) ? 0 : category.hashCode());
        result = prime * result + (enabled ? 1231 : 1237);
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        result = prime * result + ((mapping == null) ? 0 : mapping.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class comparison means an instance of a subclass never equals a plain
        // SynonymEntry, even with identical fields.
        if (getClass() != obj.getClass())
            return false;
        SynonymEntry other = (SynonymEntry) obj;
        // Each field check treats two nulls as equal and a null against a non-null as unequal;
        // modified and user are skipped, so entries edited by different users at different times
        // still match.
        if (category == null) {
            if (other.category != null)
                return false;
        } else if (!category.equals(other.category))
            return false;
        if (enabled != other.enabled)
            return false;
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        if (mapping == null) {
            if (other.mapping != null)
                return false;
        } else if (!mapping.equals(other.mapping))
            return false;
        return true;
    }

    @Override
    public String toString() {
        // Unlike equals, the text includes modified and user, so two equal entries can print
        // differently.
        return "SynonymEntry [id=" + id + ", mapping=" + mapping + ", category=" + category + ", modified=" + modified
                + ", user=" + user + ", enabled=" + enabled + "]";
    }

  }

  /**
   * Pairs the entries returned by getSynonyms with a separate count property.
   */
  public static class SynonymItems
  {
    public long count;
    public List<SynonymEntry> items;

    @JsonCreator
    public SynonymItems(@JsonProperty("count") long count, @JsonProperty("items") List<SynonymEntry> items )
    {
      // The count is stored as given and is not checked against items, which is null if the JSON
      // omits it.
      this.count = count;
      this.items = items;
    }
  }

}
