/*
 * Holds the fields of one push message, such as title, text, page, links and cashout details, all
 * public. The getters and setters cover only app_name, contentText, share and title and add no
 * checks.
 */
package torvito.backend.model;

public class PushResponse {
    public String page;
    public String app_name;
    public String cashout_name;
    public String cashout_image;
    public String share;
    public String new_share;
    public String title;
    public String contentText;
    public String tag;
    public String cashout_coins;
    public String js_callback;
    public String cashout_gem;
    public String cashout_share;
    public String promote_type;
    /**
     * refresh is the only non-string field.
     */
    public boolean refresh;
    public String bg_link;
    public String button;
    public String link;

    public String getApp_name() {
        return app_name;
    }

    public String getContentText() {
        return contentText;
    }

    public String getShare() {
        return share;
    }

    public String getTitle() {
        return title;
    }

    public void setApp_name(String app_name) {
        this.app_name = app_name;
    }

    public void setContentText(String contentText) {
        this.contentText = contentText;
    }

    public void setShare(String share) {
        this.share = share;
    }

    public void setTitle(String title) {
        this.title = title;
    }

}
