/*
 * Serializable holder for a film record: camera title, a Date, film title and id, each set and
 * read through plain accessors with no checks, so any field may be null.
 */
package com.tellenix.lumu.beans;

import java.io.Serializable;
import java.util.Date;

public class Film implements Serializable {

    private String cameraTitle;
    private Date timeInterval;
    private String filmTitle;
    private String filmId;

    public String getCameraTitle() {
        return cameraTitle;
    }

    public void setCameraTitle(String cameraTitle) {
        this.cameraTitle=cameraTitle;
    }

    public Date getTimeInterval() {
        return timeInterval;
    }

    /**
     * Keeps the caller's Date object itself, so later changes to that object show through this
     * bean.
     */
    public void setTimeInterval(Date timeInterval) {
        this.timeInterval=timeInterval;
    }

    public String getFilmTitle() {
        return filmTitle;
    }

    public void setFilmTitle(String filmTitle) {
        this.filmTitle=filmTitle;
    }

    public String getFilmId(){ return filmId; }
    public void setFilmId(String filmId) {this.filmId=filmId; }

}
