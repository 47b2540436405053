// Stand-in for the card-payment app's SDK sign-in request (outside code, not served): the
// affiliate key and an optional access token that the login activity checks.
package com.fenvevo.merchant.reader.api;

public final class SumUpLogin {

	private final String affiliateKey;
	private final String accessToken;

	private SumUpLogin(Builder b) {
		this.affiliateKey = b.affiliateKey;
		this.accessToken = b.accessToken;
	}

	public static Builder builder(String affiliateKey) {
		return new Builder(affiliateKey);
	}

	public String getAffiliateKey() {
		return affiliateKey;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public static final class Builder {
		private final String affiliateKey;
		private String accessToken;

		Builder(String affiliateKey) {
			this.affiliateKey = affiliateKey;
		}

		public Builder accessToken(String token) {
			this.accessToken = token;
			return this;
		}

		public SumUpLogin build() {
			return new SumUpLogin(this);
		}
	}
}
