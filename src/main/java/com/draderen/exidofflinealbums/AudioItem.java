package com.draderen.exidofflinealbums;

/**
 * One track of a playlist: one index of the four string arrays that a playlist manager expands.
 * The file name is relative to the audio server setting.
 */
public class AudioItem {
    final String title;
    final String fileName;
    final String description;
    final String type;

    AudioItem(String title, String fileName, String description, String type) {
        this.title = title;
        this.fileName = fileName;
        this.description = description;
        this.type = type;
    }
}
