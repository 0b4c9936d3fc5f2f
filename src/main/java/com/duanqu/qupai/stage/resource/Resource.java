/*
 * The shared base for config resources: it holds the URI of the file the resource came from, and
 * that URI is kept out of JSON mapping.
 */
package com.duanqu.qupai.stage.resource;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.net.URI;

/**
 * A resource read from a config.json. The reader sets the URI of that file, against which the
 * resource's relative paths resolve, and keeps the resource only if validate() passes.
 */
public abstract class Resource {

    private URI _URI;

    /**
     * JsonIgnore stops Jackson from treating these accessors as a "URI" property in the config.
     */
    @JsonIgnore
    public void setURI(URI uri) {
        _URI = uri;
    }

    @JsonIgnore
    public URI getURI() {
        return _URI;
    }

    /**
     * Checks the content read and finishes what depends on it; false rejects the resource.
     */
    public abstract boolean validate();
}
