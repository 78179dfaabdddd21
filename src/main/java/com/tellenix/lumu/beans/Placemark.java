package com.tellenix.lumu.beans;

import java.io.Serializable;

/**
 * Serializable bean for the address found for a note's location. It is written inside the note
 * JSON, so its fields get the same PascalCase names, e.g. PostalCode.
 */
public class Placemark implements Serializable {

    private String name;
    private String locality;
    private String country;
    private String postalCode;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getLocality() { return locality; }
    public void setLocality(String locality) { this.locality = locality; }

    public String getCountry() { return country; }
    public void setCountry(String country) { this.country = country; }

    public String getPostalCode() { return postalCode; }
    public void setPostalCode(String postalCode) { this.postalCode = postalCode; }
}
