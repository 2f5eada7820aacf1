package moo.locker.backend.model;

/**
 * One search catalogue entry (or a local suggestion built like one). type is "cashback", "offer",
 * "web" or "installed".
 */
public class Search {
	public String title;
	public String type;
	public String app_id;
	public String icon;

	public String getTitle() {
		return title;
	}

	public String getType() {
		return type;
	}

	public String getApp_id() {
		return app_id;
	}

	public String getIcon() {
		return icon;
	}
}
