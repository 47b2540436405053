/*
 * Builds Saferpay request objects from TIM API data. These are the request header, amounts
 * rescaled to the currency's exponent, and payments and refunds whose order id comes from merchant
 * options. They also include alias-based payment means and transaction or capture references
 * decoded from `SixTransactionReference` strings. All methods are static and stateless. The
 * reference decoders accept either a Saferpay-type reference, as produced by
 * `ConvertSaferpay2TimApi.createTransactionInformation`, or a combined reference whose Saferpay id
 * follows the first 16 characters.
 */
package com.velneria.timapi.statemachine.saferpay;

import com.velneria.timapi.MerchantOption;
import com.velneria.timapi.Terminal;
import com.velneria.timapi.TransactionData;
import com.velneria.timapi.backends.SixTransactionReference;
import com.velneria.timapi.backends.SixTransactionReference.ReferenceType;
import com.velneria.timapi.backends.SixTransactionReference.SourceID;
import com.velneria.timapi.constants.MerchantOptionType;
import com.velneria.timapi.protocol.constants.saferpay.SpecVersion;
import com.velneria.timapi.protocol.saferpay.Alias;
import com.velneria.timapi.protocol.saferpay.Amount;
import com.velneria.timapi.protocol.saferpay.CaptureReference;
import com.velneria.timapi.protocol.saferpay.Payment;
import com.velneria.timapi.protocol.saferpay.PaymentMeans;
import com.velneria.timapi.protocol.saferpay.Refund;
import com.velneria.timapi.protocol.saferpay.RequestHeader;
import com.velneria.timapi.protocol.saferpay.TransactionReference;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

public class ConvertTimApi2Saferpay {

    public static RequestHeader createRequestHeader(Terminal terminal) {
        RequestHeader requestHeader = new RequestHeader();
        requestHeader.setSpecVersion(SpecVersion.V1_27.value);
        // The customer id setting must be a decimal integer; otherwise `Long.parseLong` throws
        // `NumberFormatException`.
        requestHeader.setCustomerId(Long.parseLong(terminal.getSettings().getSaferpayCustomerId()));
        return requestHeader;
    }

    public static Amount convertAmount(com.velneria.timapi.Amount timApiAmount) {
        Amount protocolAmount = new Amount();
        protocolAmount.setCurrencyCode(timApiAmount.getCurrency().code);
        // When the exponents match, the amount is sent as is. Otherwise it is rescaled with
        // half-even rounding. For example, 12345 at exponent 3 for a 2-digit currency is 12.345,
        // which rounds to 12.34 and is sent as "1234". Likewise, 12 at exponent 0 becomes "1200".
        if (timApiAmount.getExponent() == timApiAmount.getCurrency().exponent) {
            protocolAmount.setValue(Long.toString(timApiAmount.getAmount()));
        } else {
            BigDecimal decimal = BigDecimal.valueOf(timApiAmount.getAmount(), timApiAmount.getExponent())
                    .setScale(timApiAmount.getCurrency().exponent,
                            RoundingMode.HALF_EVEN);
            protocolAmount.setValue(Long.toString(decimal.unscaledValue().longValue()));
        }

        return protocolAmount;
    }

    public static Amount convertAmountOrNull(com.velneria.timapi.Amount timApiAmount) {
        if (timApiAmount != null) {
            return convertAmount(timApiAmount);
        }
        return null;
    }

    public static Payment createPayment(List<MerchantOption> merchantOptions, com.velneria.timapi.Amount amount) {
        Payment payment = new Payment();
        payment.setAmount(convertAmount(amount));
        payment.setOrderId(orderIdFromMerchantOptions(merchantOptions));
        return payment;
    }

    public static String orderIdFromMerchantOptions(List<MerchantOption> merchantOptions) {
        // The first ADDITIONAL_MERCHANT_DATA option wins, and null is returned when none exists. A
        // null list throws `NullPointerException`.
        for (MerchantOption merchantOption : merchantOptions) {
            if (merchantOption.getType() == MerchantOptionType.ADDITIONAL_MERCHANT_DATA) {
                return merchantOption.getValue();
            }
        }
        return null;
    }

    public static PaymentMeans createPaymentMeans(TransactionData transactionData) {
        PaymentMeans paymentMeans = new PaymentMeans();
        // `createAlias` throws `IllegalArgumentException` when the transaction has no Saferpay
        // alias, so this requires one.
        paymentMeans.setAlias(ConvertTimApi2Saferpay.createAlias(transactionData.getSaferpayAlias()));
        return paymentMeans;
    }

    public static Refund createRefund(List<MerchantOption> merchantOptions, com.velneria.timapi.Amount amount) {
        Refund refund = new Refund();
        refund.setAmount(ConvertTimApi2Saferpay.convertAmount(amount));
        refund.setOrderId(orderIdFromMerchantOptions(merchantOptions));
        return refund;
    }

    public static Alias createAlias(String aliasId) {
        Alias alias = null;
        if (aliasId != null) {
            alias = new Alias();
            alias.setId(aliasId);
        } else {
            throw new IllegalArgumentException("alias is null");
        }
        return alias;
    }

    public static TransactionReference createTransactionReference(String transactionReference) {
        TransactionReference saferpayTransactionReference = new TransactionReference();
        SixTransactionReference ref = new SixTransactionReference(transactionReference);
        // A special-source, acquirer-0, Saferpay-type reference carries the Saferpay id directly.
        // A combined reference holds it after the first 16 characters, and `substring` throws if
        // the reference is shorter. Any other type leaves the transaction id unset.
        if (ref.getSourceID() == SourceID.SOURCE_SPECIAL && ref.getAcqID() == 0
                && ref.getRefType() == ReferenceType.REFTYPE_SAFERPAY) {
            saferpayTransactionReference.setTransactionId(ref.getReference());
        } else {
            if (ref.getRefType() == ReferenceType.REFTYPE_COMBINED) {
                saferpayTransactionReference.setTransactionId(ref.getReference().substring(16));
            }
        }
        return saferpayTransactionReference;
    }

    public static CaptureReference createCaptureReference(String transactionReference) {
        CaptureReference refTo = new CaptureReference();
        SixTransactionReference ref = new SixTransactionReference(transactionReference);
        // Uses the same decoding rules as `createTransactionReference`, but fills a
        // `CaptureReference` instead.
        if ((ref.getSourceID() == SourceID.SOURCE_SPECIAL)
                && ref.getAcqID() == 0
                && ref.getRefType() == ReferenceType.REFTYPE_SAFERPAY) {
            refTo.setTransactionId(ref.getReference());
        } else if (ref.getRefType() == ReferenceType.REFTYPE_COMBINED) {
            refTo.setTransactionId(ref.getReference().substring(16));
        }
        return refTo;
    }

    public static String sanitizeReference(String oRef) {
        SixTransactionReference ref = new SixTransactionReference(oRef);

        // A combined reference is rebuilt as `REFTYPE_REF_NUM` with the same source and acquirer.
        // The part after character 16 is parsed as a long and reprinted, which strips leading
        // zeros, so "000123" becomes "123"; non-digits throw `NumberFormatException`. Any other
        // reference is returned unchanged.
        if (ref.getRefType() == ReferenceType.REFTYPE_COMBINED) {
            return new SixTransactionReference(ref.getSourceID(), ref.getAcqID(), ReferenceType.REFTYPE_REF_NUM,
                    Long.toString(Long.parseLong(ref.getReference().substring(16)))).toString();
        } else {
            return oRef;
        }
    }
}
