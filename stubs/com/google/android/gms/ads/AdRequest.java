// Stand-in for the Mobile Ads SDK's ad request, which no reachable registry serves: it carries
// nothing, and its Builder only builds it.
package com.google.android.gms.ads;

public class AdRequest {
	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
