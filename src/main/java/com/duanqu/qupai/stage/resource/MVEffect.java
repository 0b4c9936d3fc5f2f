/*
 * Describes one effect node whose inputs are other effects, linked by ID. The JSON "src" property
 * comes in as a comma-separated ID string that setSourceList parses, and resolve must then be
 * called with the full effect list to turn those IDs into MVEffect references.
 */
package com.duanqu.qupai.stage.resource;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

public class MVEffect {

    public int                          eid;
    public String                       video;
    public MVEffectInfo                 info;
    public String                       range;

    public String                       filterName;

    public int                          topoMark;
    public MVEffect[]                   src;
    private int[]                       sourceIDList;

    /**
     * "3,7" gives IDs {3, 7}; null or empty clears the list, and a space-padded or non-numeric
     * entry makes parseInt throw.
     */
    @JsonProperty("src")
    public void setSourceList(String list) {
        if(TextUtils.isEmpty(list)) {
            sourceIDList = null;
            return;
        }
        String[] l = list.split(",");
        sourceIDList = new int[l.length];

        for(int i = 0; i < l.length; ++i) {
            sourceIDList[i] = Integer.parseInt(l[i]);
        }
    }

    /**
     * Each slot takes the last effect in effect_list with a matching eid; an ID with no match
     * leaves its slot null, and no IDs at all gives an empty array.
     */
    public void resolve(ArrayList<MVEffect> effect_list) {
        if(sourceIDList == null) {
            src = new MVEffect[0];
            return;
        }
        src = new MVEffect[sourceIDList.length];
        for(int i = 0; i < sourceIDList.length; ++i) {
            for(MVEffect effect : effect_list) {
                if(effect.eid == sourceIDList[i]) {
                    src[i] = effect;
                }
            }
        }
    }

}
