/*
 * Describes one shader pass: its input textures by name, geometry, target layer, blend mode,
 * string definitions, and vertex and fragment shader sources. Each collection is created on its
 * first add and stays null until then.
 */
package com.duanqu.qupai.stage.scene;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.HashMap;

public final class ShaderPass {

    public HashMap<String,TextureProvider> vTexture;
    @JsonInclude(value= JsonInclude.Include.NON_DEFAULT)
    public GeometryProvider geometry;
    @JsonInclude(value= JsonInclude.Include.NON_DEFAULT)
    public String layer; // target texture name
    @JsonInclude(value= JsonInclude.Include.NON_DEFAULT)
    public MaterialBlendMode blendMode;
    public HashMap<String,String> vDefinition;
    public ArrayList<String> vVertexShader,vFragmentShader;

    /**
     * Shaders keep the order in which they are added.
     */
    public void addFragmentShader(String shader){
        if (vFragmentShader==null){
            vFragmentShader=new ArrayList<String>();
        }
        vFragmentShader.add(shader);
    }

    public void addVertexShader(String shader){
        if (vVertexShader==null){
            vVertexShader=new ArrayList<String>();
        }
        vVertexShader.add(shader);
    }

    /**
     * A second texture under the same name replaces the first, as HashMap.put does.
     */
    public void addTexture(String name,TextureProvider src){
        if (vTexture==null) {
            vTexture=new HashMap<String, TextureProvider>();
        }
        vTexture.put(name,src);
    }
    /**
     * Copies the current names; getName gives an unnamed actor its toString name at this point.
     */
    public void addTexture(String name,Actor a,ShaderLayer layer){
        addTexture(name,new ActorTextureProvider(a.getName(),layer.name));
    }
    public void addTexture(String name,String file){
        addTexture(name,new ImageTextureProvider(file));
    }

    public void addDefinition(String name,String value){
        if(vDefinition==null)
            vDefinition=new HashMap<String, String>();
        vDefinition.put(name,value);
    }

    /**
     * Numbers are stored as text, so 3 becomes "3" and 0.5f becomes "0.5".
     */
    public void addDefinition(String name,int value){
        addDefinition(name,Integer.toString(value));
    }


    public void addDefinition(String name, float value) {
        addDefinition(name,Float.toString(value));
    }
}
