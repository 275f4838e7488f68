/*
 * Parses a JSON reply whose "data" member is read as a string and parsed again, then copies the
 * version name, download URL and content into public fields. Any parse failure is printed and
 * leaves those fields null instead of throwing.
 */
package app.firmware2;

import app.update.FileLogger;

import org.json.JSONObject;

public class AppVerInfo {

	public String versionName;
	public String downloadUrl;
	public String content;
	public String rawJson;

	private AppVerInfo(String result) {
		this.rawJson = result;
		try {
			JSONObject json = new JSONObject(result);

			JSONObject data = new JSONObject(json.getString("data"));

			versionName = data.getString("version_name");
			downloadUrl = data.getString("download_url");
			content = data.getString("content");

			FileLogger.logInfo("AppVerInfo", toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static AppVerInfo parse(String result) {
		return new AppVerInfo(result);
	}

	@Override
	public String toString() {
		String crCharacter = "\n";
		return "AppVerInfo [versionName=" + versionName + crCharacter + "downloadUrl=" + downloadUrl + crCharacter + "content=" + content + "]";
	}

}
