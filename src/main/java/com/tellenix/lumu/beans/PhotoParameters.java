/*
 * Jackson binding for a JSON object with time, aperture and iso keys, each holding a map of string
 * keys to ordered maps of named numbers; the annotations on fields and accessors name the same
 * property, so both paths read and write one value.
 */
package com.tellenix.lumu.beans;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedHashMap;
import java.util.Map;

public class PhotoParameters
{
    @JsonProperty("time")
    private Map<String,LinkedHashMap<String,Double>> time;
    @JsonProperty("aperture")
    private Map<String,LinkedHashMap<String,Double>> aperture;
    /**
     * Inner values here bind as Integer, while time and aperture use Double.
     */
    @JsonProperty("iso")
    private Map<String,LinkedHashMap<String,Integer>> iso;

    @JsonProperty("time")
    public void setTime(Map<String,LinkedHashMap<String,Double>>  time) {
        this.time = time;
    }

    @JsonProperty("time")
    public Map<String,LinkedHashMap<String,Double>>  getTime() {
        return time;
    }

    @JsonProperty("aperture")
    public void setAperture(Map<String,LinkedHashMap<String,Double>>  aperture) {
        this.aperture = aperture;
    }

    @JsonProperty("aperture")
    public Map<String,LinkedHashMap<String,Double>>  getAperture() {
        return aperture;
    }

    @JsonProperty("iso")
    public void setIso(Map<String,LinkedHashMap<String,Integer>> iso) {
        this.iso = iso;
    }

    @JsonProperty("iso")
    public Map<String,LinkedHashMap<String,Integer>>  getIso() {
        return iso;
    }
}
