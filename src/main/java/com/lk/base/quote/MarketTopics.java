/*
 * Plain holder of topic names and the charset. The charset is fixed at utf-8 with no setter, and
 * ConnectionChannel uses it for request bodies, its key and reply text.
 */
package com.lk.base.quote;

public class MarketTopics {
	private String defaultTopic;
	
	private String marketTopic;
	
	private String recentMarketTopic;
	
	private String charset = "utf-8";
	
	public String getDefaultTopic() {
		return defaultTopic;
	}

	public void setDefaultTopic(String defaultTopic) {
		this.defaultTopic = defaultTopic;
	}

	public String getMarketTopic() {
		return marketTopic;
	}

	public void setMarketTopic(String marketTopic) {
		this.marketTopic = marketTopic;
	}

	public String getRecentMarketTopic() {
		return recentMarketTopic;
	}

	public void setRecentMarketTopic(String recentMarketTopic) {
		this.recentMarketTopic = recentMarketTopic;
	}

	public String getCharset() {
		return charset;
	}

}
