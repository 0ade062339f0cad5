package com.hc.hctrader.model;

import java.util.List;

/**
 * Update information from the version URL: code (0 = no newer version, -1 = check failed),
 * version name and the list of new features.
 */
public class Version {
	private int versionCode;
	private String versionString;
	private List<String> features;

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public void setVersionString(String versionString) {
		this.versionString = versionString;
	}

	public List<String> getFeatures() {
		return features;
	}

	public void setFeatures(List<String> features) {
		this.features = features;
	}
}
