/*
 * An actor that owns child actors plus the shader passes and render-target layers applied to them.
 * Each list is created on its first add, so hasLayer and hasPass treat a null list and an empty
 * one alike. capture ties passes to a layer by setting their target layer name.
 */
package com.duanqu.qupai.stage.scene;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;

public class ActorGroup extends Actor {

    @JsonInclude(value= JsonInclude.Include.NON_DEFAULT)
    public ArrayList<Actor> vChild;

    public TimeRemapper vRemapper;

    @JsonInclude(value= JsonInclude.Include.NON_DEFAULT)
    public ArrayList<ShaderPass> vPass;
    @JsonInclude(value= JsonInclude.Include.NON_DEFAULT)
    public ArrayList<ShaderLayer> vLayer;

    public ActorGroup addChild(Actor actor){
        if (vChild==null)
            vChild=new ArrayList<Actor>();
        vChild.add(actor);
        return this;
    }

    /**
     * Depth-first search: this group is tested first, then each child in insertion order, and the
     * first match is returned.
     */
    public Actor findActor(String id) {
        Actor self= super.findActor(id);
        if(self!=null){
            return self;
        }
        if (vChild==null)
            return null;
        for(Actor actor:vChild){
            Actor found=actor.findActor(id);
            if(found!=null)
                return found;
        }
        return null;
    }

    /**
     * Creates an empty pass, appends it and hands it back for the caller to fill.
     */
    public ShaderPass addPass(){
        if (vPass ==null)
            vPass=new ArrayList<ShaderPass>();
        ShaderPass pass =new ShaderPass();
        vPass.add(pass);
        return  pass;
    }

    public void addPass(ShaderPass blit){
        if (vPass ==null)
            vPass=new ArrayList<ShaderPass>();
        vPass.add(blit);
    }


    public ShaderLayer addLayer(String name, int width, int height) {
        if (vLayer==null)
            vLayer=new ArrayList<ShaderLayer>();
        ShaderLayer texture=new ShaderLayer();
        texture.name=name;
        texture.width =width;
        texture.height=height;
        vLayer.add(texture);
        return texture;
    }

    public void addLayer(ShaderLayer texture){
        if (vLayer==null)
            vLayer=new ArrayList<ShaderLayer>();
        vLayer.add(texture);
    }

    public ShaderLayer findLayer(String id) {

        if (vLayer==null)
            return null;

        for(ShaderLayer layer:vLayer){
            // Names are compared exactly, and the first layer with that name wins.
            ShaderLayer found=layer.name.equals(id)?layer:null;
            if(found!=null)
                return found;
        }


        return null;
    }

    public boolean hasLayer() {
        return vLayer!=null&&vLayer.size()>0;
    }

    public boolean hasPass() {
        return vPass!=null&&vPass.size()>0;
    }

    /**
     * append a one pass layer; passes without a target layer render into it
     */
    public ShaderLayer capture(int width, int height){
        ShaderLayer texture=new ShaderLayer();
        addLayer(texture);

        // Only passes already added and still without a target are redirected; passes added after
        // capture keep whatever layer they are given.
        if(vPass!=null) {
            for (ShaderPass pass : vPass) {
                if (pass.layer == null)
                    pass.layer = texture.name;
            }
        }

        texture.width =width;
        texture.height=height;
        return texture;
    }

    /**
     * Returns the layer added most recently, such as the one capture appended; the list must be
     * non-null and non-empty.
     */
    public ShaderLayer lastLayer() {
        return vLayer.get(vLayer.size()-1);
    }

    public void setTimeRemmaper(TimeRemapper remmaper) {
        this.vRemapper=remmaper;
    }
}
