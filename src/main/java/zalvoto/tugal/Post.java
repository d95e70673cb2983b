/*
 * Holds one post as plain strings, filled one field at a time through setters; no constructor
 * takes values, so every field is null until its setter runs. Only the link, name, message, full
 * picture, page id, page name and created time have getters, so the other fields are set but can't
 * be read back from outside.
 */
package zalvoto.tugal;

/**
 * One post of the web service, as GetPosts reads it. An absent value is an empty string.
 */
public class Post {
    /**
     * Every field keeps whatever reference its setter was given; nothing here trims, parses or
     * checks it.
     */
    private String id;
    private String facebook_id;
    private String object_id;
    private String type;
    private String link;
    private String name;
    private String message;
    private String full_picture;
    private String images;
    private String description;
    private String page_facebook_id;
    private String page_facebook_name;
    private String created_time;
    private String cron_time;

    public void setId(String id) {
        this.id = id;
    }

    public void setFacebook_id(String facebook_id) {
        this.facebook_id = facebook_id;
    }

    public void setObject_id(String object_id) {
        this.object_id = object_id;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Returned as stored, so any check for an empty or missing link has to happen where it is
     * read.
     */
    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getFull_picture() {
        return full_picture;
    }

    public void setFull_picture(String full_picture) {
        this.full_picture = full_picture;
    }

    public void setImages(String images) {
        this.images = images;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPage_facebook_id() {
        return page_facebook_id;
    }

    public void setPage_facebook_id(String page_facebook_id) {
        this.page_facebook_id = page_facebook_id;
    }

    public String getPage_facebook_name() {
        return page_facebook_name;
    }

    public void setPage_facebook_name(String page_facebook_name) {
        this.page_facebook_name = page_facebook_name;
    }

    /**
     * Returns the stored time text unchanged, with no parsing.
     */
    public String getCreated_time() {
        return created_time;
    }

    public void setCreated_time(String created_time) {
        this.created_time = created_time;
    }

    public void setCron_time(String cron_time) {
        this.cron_time = cron_time;
    }
}
