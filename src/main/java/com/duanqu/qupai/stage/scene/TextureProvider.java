/*
 * A marker type for Jackson polymorphism. The name in each JsonSubTypes entry is the "kind" string
 * written for that class and used to pick the class when reading.
 */
package com.duanqu.qupai.stage.scene;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * The source of a pass texture: a layer of an actor or an image. Like actors, the kind is written
 * to and read from the "kind" property.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "kind")
@JsonSubTypes({
        @JsonSubTypes.Type(value = ActorTextureProvider.class, name = "ActorTextureProvider"),
        @JsonSubTypes.Type(value = ImageTextureProvider.class, name = "ImageTextureProvider"),
})
public interface TextureProvider {
}
