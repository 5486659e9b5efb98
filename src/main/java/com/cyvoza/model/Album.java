/*
 * Holds one album's catalogue data under the object id kept by Model, with plain getters and
 * setters for most fields. The two description getters differ: each runs the stored text through
 * descriptionFormatter, so a description read back is plain text without the markup it was set
 * with.
 */
package com.cyvoza.model;

import android.text.Html;

public class Album extends Model{
    private String artworkName;
    private String artworkUrl;
    private String category;
    private String description;
    private String htmlDescription;
    private String name;
    /**
     * Boxed Boolean, like selectable, so it reads null until set rather than false.
     */
    private Boolean requiresRegistration;
    private String runtime;
    private Boolean selectable;
    private String sku;

    public Album(String objectId) {
        super(objectId);
    }

    public String getArtworkName() {
        return artworkName;
    }

    public void setArtworkName(String artworkName) {
        this.artworkName = artworkName;
    }

    public String getArtworkUrl() {
        return artworkUrl;
    }

    public void setArtworkUrl(String artworkUrl) {
        this.artworkUrl = artworkUrl;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * Returns the formatted text, not the raw value. The field must be non-null, because the
     * formatter calls replace on it before any other check.
     */
    public String getDescription() {
        return descriptionFormatter(description);
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Boolean getRequiresRegistration() {
        return requiresRegistration;
    }

    public void setRequiresRegistration(Boolean requiresRegistration) {
        this.requiresRegistration = requiresRegistration;
    }

    public String getRuntime() {
        return runtime;
    }

    public void setRuntime(String runtime) {
        this.runtime = runtime;
    }

    public Boolean getSelectable() {
        return selectable;
    }

    public void setSelectable(Boolean selectable) {
        this.selectable = selectable;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    /**
     * Needs a non-null htmlDescription for the same reason as getDescription, so callers can test
     * hasHtmlDescription first.
     */
    public String getHtmlDescription() {
        return descriptionFormatter(htmlDescription);
    }

    public void setHtmlDescription(String htmlDescription) {
        this.htmlDescription = htmlDescription;
    }

    /**
     * Tests only for null, so an empty string still counts as present.
     */
    public boolean hasHtmlDescription(){
        return htmlDescription != null;
    }

    // Strips stray "\u00c2" characters and renders the HTML as plain text
    private String descriptionFormatter(String string){
        // Tags are dropped and entities decoded, e.g. "<b>Calm</b> &amp; rest" becomes "Calm &
        // rest".
        return Html.fromHtml(string.replace("\u00c2", "")).toString();
    }
}
