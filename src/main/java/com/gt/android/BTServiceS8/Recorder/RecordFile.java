/*
 * Holds one recording row. name is what the list shows and fileName is what paths are built from.
 * Both start equal, and setFileName keeps them equal, so a rename updates the shown text and the
 * path together.
 */
package com.gt.android.BTServiceS8.Recorder;

/**
 * One row of the recording lists: the file name, its modified date and its play time, as shown.
 */
public class RecordFile {

    String name;      // shown name, the file name in the recordings directory
    String fileName;  // file name used to build paths
    String date;
    String playtime;

    public RecordFile(String name, String date, String playtime) {
        this.name = name;
        this.fileName = name;
        this.date = date;
        this.playtime = playtime;
    }

    public String getName() {
        return name;
    }

    public String getFileName() {
        return fileName;
    }

    // The list shows name, so a rename changes both.
    public void setFileName(String fileName) {
        this.fileName = fileName;
        this.name = fileName;
    }
}
