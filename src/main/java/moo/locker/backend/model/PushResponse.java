/*
 * Holds the fields of a push message. Only app_name, contentText, share and title have getters and
 * setters; the other fields are read and written directly.
 */
package moo.locker.backend.model;

public class PushResponse {
	public String app_name;
	public String share;
	public String new_share;
	public String cashout_share;
	public String cashout_image;
	public String page;
	public String title;
	public String contentText;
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
