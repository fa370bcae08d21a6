/*
 * Receives the result of an HtmlInfoTask fetch for one AudioItem: fetched metadata goes to the
 * owner's showTrackInfo, while errors with status code -3 or -1 keep the returned HTML in
 * owner.lastHtml.
 */
package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

final class MetadataFetchListener implements HtmlInfoTask.FetchListener {
	final Audio297307 owner;
	final AudioItem item;

	MetadataFetchListener(Audio297307 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onError(String htmlContent, int statusCode) {
		if (statusCode == -3 || statusCode == -1) {
			owner.lastHtml = htmlContent;
		}
	}

	@Override
	public final void onMetadataFetched(StreamMetadata metadata) {
		owner.showTrackInfo(this.item, metadata);
	}
}
