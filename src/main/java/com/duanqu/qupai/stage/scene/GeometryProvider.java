/*
 * A marker type for Jackson polymorphism. Each implementation must be listed in JsonSubTypes, or
 * its "kind" name cannot be read back.
 */
package com.duanqu.qupai.stage.scene;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Vertex data of a pass that replaces the default quad. Like actors, the kind is written to and
 * read from the "kind" property.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "kind")
@JsonSubTypes({
        @JsonSubTypes.Type(value = AnimatedGeometryProvider.class, name = "AnimatedGeometryProvider"),
})
public interface GeometryProvider {
}
