/*
 * Base of the serializable scene tree. Jackson writes a kind property naming the subclass and uses
 * it to choose the class when reading. Each actor carries a name, visibility, size, a time window,
 * an optional 3x3 transform and animations.
 */
package com.duanqu.qupai.stage.scene;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.ArrayList;

@JsonTypeInfo(use=JsonTypeInfo.Id.NAME, include=JsonTypeInfo.As.PROPERTY, property = "kind")
@JsonSubTypes({
        @JsonSubTypes.Type(value = VideoView.class,name = "VideoView"),
        @JsonSubTypes.Type(value = ActorGroup.class,name = "ActorGroup"),
        @JsonSubTypes.Type(value = RGBToYCbCr.class,name = "RGBToYCbCr"),
        @JsonSubTypes.Type(value = ImageView.class,name = "ImageView"),
        @JsonSubTypes.Type(value = RGBAPlanarVideo.class,name = "RGBAPlanarVideo"),
})
abstract public class Actor {

    private String name;

    @JsonProperty("name")
    public void setName(String name){
        this.name=name;
    }

    // A null name is replaced by toString() on first read and kept, so later reads and
    // serialization return the same value.
    @JsonProperty("name")
    public String getName() {
        if(name==null)
            name=toString();
        return name;
    }


    @JsonInclude(value= JsonInclude.Include.NON_DEFAULT)
    public boolean visible =true;

    @JsonInclude(value= JsonInclude.Include.NON_DEFAULT)
    public float width;

    @JsonInclude(value= JsonInclude.Include.NON_DEFAULT)
    public float height;

    @JsonInclude(value= JsonInclude.Include.NON_DEFAULT)
    public double inPoint= Double.NEGATIVE_INFINITY;

    @JsonInclude(value= JsonInclude.Include.NON_DEFAULT)
    public double outPoint= Double.POSITIVE_INFINITY;

    // inPoint == NEGATIVE_INFINITY means from the start
    // outPoint==POSITIVE_INFINITY means forever

    @JsonInclude(value= JsonInclude.Include.NON_DEFAULT)
    public float[] transform; // 3x3 matrix values

    @JsonInclude(value= JsonInclude.Include.NON_EMPTY)
    public ArrayList<Animation> vAnimation;


    // The list is created on the first add, so it stays null for actors without animations.
    public void addAnimation(Animation anime){
        if (vAnimation==null)
            vAnimation=new ArrayList<Animation>();
        vAnimation.add(anime);
    }

    public void setSize(float w,float h){
        width=w;
        height=h;
    }

    // Compares the stored field rather than calling getName, so an actor whose name was never set
    // or read never matches.
    public Actor findActor(String id){
        if (this.name==null)
            return null;
        return this.name.equals(id)?this:null;
    }

}
