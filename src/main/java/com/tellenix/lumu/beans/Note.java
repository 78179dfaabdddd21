/*
 * Serializable holder for one note: a Date, an id, three string parameters, a photo name, free
 * text, a string-array location and a Placemark, all set and read through accessors that do no
 * checks or copying.
 */
package com.tellenix.lumu.beans;

import java.util.Date;

public class Note implements java.io.Serializable {

        private Date timeInterval;
        private String noteId;
        private String paramF;
        private String paramT;
        private String paramIso;
        private String photoName;
        private String text;
        /**
         * Location is kept as raw strings; nothing here fixes the array's length or parses its
         * entries.
         */
        private String[] location;
        private Placemark placemark;

        public Date getTimeInterval() {
                return timeInterval;
        }

        public void setTimeInterval(Date timeInterval) {
                this.timeInterval = timeInterval;
        }

        public String getNoteId() { return noteId;    }
        public void setNoteId(String noteId) {        this.noteId = noteId;    }

        public String getParamF() { return paramF; }
        public void setParamF(String paramF) { this.paramF = paramF; }

        public String getParamT() { return paramT; }
        public void setParamT(String paramT) { this.paramT = paramT; }

        public String getParamIso() { return paramIso;    }
        public void setParamIso(String paramIso) { this.paramIso = paramIso; }

        public String getPhotoName() { return photoName; }
        public void setPhotoName(String photoName) {this.photoName = photoName; }

        public String getText() {return text;}
        public void setText(String text) {this.text = text;}

        /**
         * Hands back the stored array itself, so a caller that writes into it changes this note's
         * location too.
         */
        public String[] getLocation() {  return location; }
        public void setLocation(String[] location) { this.location = location; }

        public Placemark getPlacemark() {return placemark; }
        public void setPlacemark(Placemark placemark) { this.placemark = placemark; }

}
