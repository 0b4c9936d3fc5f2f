package com.duanqu.qupai.stage.scene;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Names a texture by the actor and layer it comes from; the first constructor is the one Jackson
 * uses when reading JSON.
 */
public class ActorTextureProvider implements TextureProvider {

    public String layer;

    public String actor;

    public ActorTextureProvider(@JsonProperty("actor") String actor,@JsonProperty("layer") String layer) {
        this.actor = actor;
        this.layer = layer;
    }

    public ActorTextureProvider(Actor a, ShaderLayer layer) {
        this.actor=a.getName();
        this.layer=layer.name;
    }
}
