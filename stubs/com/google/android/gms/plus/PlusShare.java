// Stand-in for Google Play services Google+ (not served by any registry): builds the share Intent for a post.
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class PlusShare {
	private static final String EXTRA = "com.google.android.gms.plus.";

	public static class Builder {
		private final Intent intent = new Intent(Intent.ACTION_SEND);

		public Builder(Activity activity, PlusClient plusClient) {
			intent.putExtra(EXTRA + "ACCOUNT_NAME", plusClient.getAccountName());
		}

		public Builder setType(String mimeType) {
			intent.setType(mimeType);
			return this;
		}

		public Builder setText(CharSequence text) {
			intent.putExtra(Intent.EXTRA_TEXT, text);
			return this;
		}

		public Builder setContentDeepLinkId(String deepLinkId, String title, String description, Uri thumbnailUri) {
			Bundle content = new Bundle();
			content.putString("title", title);
			content.putString("description", description);
			content.putParcelable("thumbnailUri", thumbnailUri);
			intent.putExtra(EXTRA + "CONTENT_DEEP_LINK_ID", deepLinkId).putExtra(EXTRA + "CONTENT_DEEP_LINK_METADATA", content);
			return this;
		}

		public Builder setContentUrl(Uri uri) {
			intent.putExtra(EXTRA + "CONTENT_URL", uri);
			return this;
		}

		public Builder addCallToAction(String label, Uri uri, String deepLinkId) {
			Bundle action = new Bundle();
			action.putString("label", label);
			action.putParcelable("url", uri);
			action.putString("deepLinkId", deepLinkId);
			intent.putExtra(EXTRA + "CALL_TO_ACTION", action);
			return this;
		}

		/**
		 * No check is made here; Google+ throws when a call-to-action is set without a content URL
		 * or deep-link id.
		 */
		public Intent getIntent() {
			return intent;
		}
	}
}
