/*
 * Holds the description of an available app release and builds it from XML. parse walks the
 * pull-parser events once, creates the object at a root start tag, and fills one field for each
 * recognised child element by reading its text. Elements before root and unknown tags are skipped,
 * and the result is null when no root appears.
 */
package com.cyrero.utils;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;

public class Update {
	private String AppName;

	private String APKName;

	private int VersionCode;

	private String VersionName;

	private String url;

	private String updateTime;

	private String updateContent;

	public String getAppName() {
		return AppName;
	}

	public void setAppName(String appName) {
		AppName = appName;
	}

	public String getAPKName() {
		return APKName;
	}

	public void setAPKName(String aPKName) {
		APKName = aPKName;
	}

	public int getVersionCode() {
		return VersionCode;
	}

	public void setVersionCode(int versionCode) {
		VersionCode = versionCode;
	}

	public String getVersionName() {
		return VersionName;
	}

	public void setVersionName(String versionName) {
		VersionName = versionName;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

	public String getUpdateContent() {
		return updateContent;
	}

	public void setUpdateContent(String updateContent) {
		this.updateContent = updateContent;
	}
	
	public static final String UTF8 = "UTF-8";
	
	public static Update parse(String xmlContent) throws IOException, Exception {
		Update appUpdate = null;
		
		// The string becomes bytes in the platform default charset and is read back as UTF-8,
		// which on Android is the same encoding.
		ByteArrayInputStream inputStream = new ByteArrayInputStream(xmlContent.getBytes());

		XmlPullParser xmlParser = Xml.newPullParser();
		
		try {
			xmlParser.setInput(inputStream, UTF8);

			int evtType = xmlParser.getEventType();
			while (evtType != XmlPullParser.END_DOCUMENT) {
				// getName is null for non-tag events, but it is only used in the START_TAG case.
				String tag = xmlParser.getName();
				switch (evtType) {
				case XmlPullParser.START_TAG:
					// Tag names match case-insensitively; a second root start tag replaces the
					// object and drops fields already read.
					if (tag.equalsIgnoreCase("root")) {
						appUpdate = new Update();
					} else if(appUpdate != null){
						if (tag.equalsIgnoreCase("AppName"))// 应用名称
							appUpdate.setAppName(xmlParser.nextText());
						else if (tag.equalsIgnoreCase("APKName"))// APK 名称
							appUpdate.setAPKName(xmlParser.nextText());
						else if (tag.equalsIgnoreCase("VersionCode")) {// 版本号。
							// A missing or non-numeric value such as "1.2" leaves vcode at 0
							// instead of aborting the parse.
							String vc = xmlParser.nextText();
							int vcode = 0;
							try {
								vcode = Integer.parseInt(vc);
							} catch(Exception e) {
							}
							appUpdate.setVersionCode(vcode);
						}
						else if (tag.equalsIgnoreCase("VersionName"))// 版本名称
							appUpdate.setVersionName(xmlParser.nextText());
						else if (tag.equalsIgnoreCase("url"))// 更新地址
							appUpdate.setUrl(xmlParser.nextText());
						else if (tag.equalsIgnoreCase("updateTime"))// 更新时间
							appUpdate.setUpdateTime(xmlParser.nextText());
						else if (tag.equalsIgnoreCase("updateContent"))// 更新内容
							appUpdate.setUpdateContent(xmlParser.nextText());
					}
					break;
				default:
					break;
				}

				// After nextText the parser already sits on the element's END_TAG, so this call
				// moves past it.
				evtType = xmlParser.next();
			}
		} finally {
			inputStream.close();
		}
		return appUpdate;
	}

}
