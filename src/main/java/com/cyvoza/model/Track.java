/*
 * Describes one track with its album reference, position and audio sources. AAC and FLAC each have
 * a byte size and a URL, while ALAC has only a URL.
 */
package com.cyvoza.model;

public class Track extends Model {
    private String album;
    private String name;
    /**
     * Primitive int, so it reads 0 until set, unlike the boxed size fields below.
     */
    private int trackNumber;
    /**
     * Boxed Long, null until set, so callers must allow for a missing size before unboxing.
     */
    private Long aacBytes;
    private String aacUrl;
    private Long flacBytes;
    private String flacUrl;
    /**
     * ALAC is the only source with no matching byte-count field.
     */
    private String alacUrl;

    public Track(String objectId) {
        super(objectId);
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getTrackNumber() {
        return trackNumber;
    }

    public void setTrackNumber(int trackNumber) {
        this.trackNumber = trackNumber;
    }

    public Long getAacBytes() {
        return aacBytes;
    }

    public void setAacBytes(Long aacBytes) {
        this.aacBytes = aacBytes;
    }

    public String getAacUrl() {
        return aacUrl;
    }

    public void setAacUrl(String aacUrl) {
        this.aacUrl = aacUrl;
    }

    public Long getFlacBytes() {
        return flacBytes;
    }

    public void setFlacBytes(Long flacBytes) {
        this.flacBytes = flacBytes;
    }

    public String getFlacUrl() {
        return flacUrl;
    }

    public void setFlacUrl(String flacUrl) {
        this.flacUrl = flacUrl;
    }

    public String getAlacUrl() {
        return alacUrl;
    }

    public void setAlacUrl(String alacUrl) {
        this.alacUrl = alacUrl;
    }
}
