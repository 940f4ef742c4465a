package com.google.android.gms.ads;

/**
 * Stand-in for the ads SDK's request: it carries nothing, as no ads are served here.
 */
public final class AdRequest {

	private AdRequest() {
	}

	public static final class Builder {

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
