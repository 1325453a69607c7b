/*
 * Read-only holder for one feed item as RssReader builds it: title, description and publication
 * date, which stay null when the item omits them, and rank, which then stays 0.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import java.util.Date;

public class RssData {
	private String title_;
	private String description_;
	private Date date_;
	private int rank_;
	
	public RssData(String title, String description, Date date, int rank){
		title_ = title;
		description_ = description;
		date_ = date;
		rank_ = rank;
	}
	
	public String getTitle() {
		return title_;
	}
	public String getDescription() {
		return description_;
	}
	public Date getDate() {
		return date_;
	}
	public int getRank() {
		return rank_;
	}

}
