// Stand-in for the card-payment app's SDK transaction details (outside code, not served): the
// parcel that the checkout activity returns as the smp-tx-info extra.
package com.fenvevo.checkout.core.models;

import android.os.Parcel;
import android.os.Parcelable;

public class TransactionInfo implements Parcelable {

	public static class Card implements Parcelable {
		private final String type;
		private final String last4Digits;

		public Card(String type, String last4Digits) {
			this.type = type;
			this.last4Digits = last4Digits;
		}

		public String getType() { return type; }
		public String getLast4Digits() { return last4Digits; }

		@Override public int describeContents() { return 0; }

		@Override public void writeToParcel(Parcel out, int flags) {
			out.writeString(type);
			out.writeString(last4Digits);
		}

		public static final Creator<Card> CREATOR = new Creator<Card>() {
			@Override public Card createFromParcel(Parcel in) { return new Card(in.readString(), in.readString()); }
			@Override public Card[] newArray(int size) { return new Card[size]; }
		};
	}

	private final String transactionCode;
	private final String merchantCode;
	private final Double amount;
	private final Double tipAmount;
	private final String currency;
	private final String status;
	private final String paymentType;
	private final String entryMode;
	private final Card card;
	private final Integer installments;

	public TransactionInfo(String transactionCode, String merchantCode, Double amount, Double tipAmount,
			String currency, String status, String paymentType, String entryMode, Card card, Integer installments) {
		this.transactionCode = transactionCode;
		this.merchantCode = merchantCode;
		this.amount = amount;
		this.tipAmount = tipAmount;
		this.currency = currency;
		this.status = status;
		this.paymentType = paymentType;
		this.entryMode = entryMode;
		this.card = card;
		this.installments = installments;
	}

	public String getTransactionCode() { return transactionCode; }
	public String getMerchantCode() { return merchantCode; }
	public Double getAmount() { return amount; }
	public Double getTipAmount() { return tipAmount; }
	public String getCurrency() { return currency; }
	public String getStatus() { return status; }
	public String getPaymentType() { return paymentType; }
	public String getEntryMode() { return entryMode; }
	public Card getCard() { return card; }
	public Integer getInstallments() { return installments; }

	@Override public int describeContents() { return 0; }

	@Override public void writeToParcel(Parcel out, int flags) {
		out.writeString(transactionCode);
		out.writeString(merchantCode);
		out.writeValue(amount);
		out.writeValue(tipAmount);
		out.writeString(currency);
		out.writeString(status);
		out.writeString(paymentType);
		out.writeString(entryMode);
		out.writeParcelable(card, flags);
		out.writeValue(installments);
	}

	public static final Creator<TransactionInfo> CREATOR = new Creator<TransactionInfo>() {
		@Override public TransactionInfo createFromParcel(Parcel in) {
			ClassLoader cl = TransactionInfo.class.getClassLoader();
			return new TransactionInfo(in.readString(), in.readString(), (Double) in.readValue(cl),
					(Double) in.readValue(cl), in.readString(), in.readString(), in.readString(),
					in.readString(), in.readParcelable(cl), (Integer) in.readValue(cl));
		}
		@Override public TransactionInfo[] newArray(int size) { return new TransactionInfo[size]; }
	};
}
