/*
 * Parses and formats transaction reference strings of the form source:acquirerId:type:reference,
 * for example "1:12345:1:678", mapping the numeric source and type codes to enums and back again
 * in toString. The static helpers derive an acquirer id, an acquirer transaction reference, a
 * terminal transaction reference, a sequence counter or a transaction reference. Each one-argument
 * helper builds an instance from the full string and slices the reference according to its type.
 * The two-argument overloads prefer the value derived from the string and fall back to the
 * supplied value when the string is null or its type yields nothing.
 */
package com.velneria.timapi.backends;

public class SixTransactionReference {
    /**
     * String codes: 0 is special, 1 is SIX, 2 is EP2. The constructor and toString both hard-code
     * this mapping, so they must change together.
     */
    public enum SourceID {
        SOURCE_SIX,
        SOURCE_EP2,
        SOURCE_SPECIAL,
    }

    /**
     * Codes 1 to 4 in declaration order. Only REF_NUM and COMBINED carry an acquirer transaction
     * reference, and only TID_SEQ_CNT and COMBINED carry a terminal id and a sequence counter.
     */
    public enum ReferenceType {
        REFTYPE_REF_NUM,
        REFTYPE_TID_SEQ_CNT,
        REFTYPE_SAFERPAY,
        REFTYPE_COMBINED,
    }

    private final SourceID sourceID;
    private final long acqID;
    private final ReferenceType refType;
    private final String reference;

    public SixTransactionReference(SourceID sourceID, long acqID, ReferenceType refType, String reference) {
        this.sourceID = sourceID;
        this.acqID = acqID;
        this.refType = refType;
        this.reference = reference;
    }

    /**
     * Exactly four colon-separated parts are required. A reference that contains a colon fails
     * this check, and so does an empty trailing reference such as "1:5:1:", because String.split
     * drops trailing empty strings. A non-numeric code or acquirer id throws
     * NumberFormatException, which is itself an IllegalArgumentException.
     */
    public SixTransactionReference(String refNum) {
        String[] parts = refNum.split(":");
        if (parts.length != 4) {
            throw new IllegalArgumentException(String.format("SixTrxRefNum Invalid format: '%s'", refNum));
        }

        // Integer.parseInt accepts leading zeros, so "01" reads as source 1, and toString later
        // writes it as "1".
        switch (Integer.parseInt(parts[0])) {
        case 0:
            sourceID = SourceID.SOURCE_SPECIAL;
            break;
        case 1:
            sourceID = SourceID.SOURCE_SIX;
            break;
        case 2:
            sourceID = SourceID.SOURCE_EP2;
            break;
        default:
            throw new IllegalArgumentException(String.format("SixTrxRefNum: Invalid SourceID: '%s'", refNum));
        }

        acqID = Long.parseLong(parts[1]);

        switch (Integer.parseInt(parts[2])) {
        case 1:
            refType = ReferenceType.REFTYPE_REF_NUM;
            break;
        case 2:
            refType = ReferenceType.REFTYPE_TID_SEQ_CNT;
            break;
        case 3:
            refType = ReferenceType.REFTYPE_SAFERPAY;
            break;
        case 4:
            refType = ReferenceType.REFTYPE_COMBINED;
            break;
        default:
            throw new IllegalArgumentException(String.format("SixTrxRefNum: Invalid TrxRefType: '%s'", refNum));
        }

        reference = parts[3];
    }

    public SourceID getSourceID() {
        return sourceID;
    }

    public long getAcqID() {
        return acqID;
    }

    public ReferenceType getRefType() {
        return refType;
    }

    public String getReference() {
        return reference;
    }

    /**
     * Reverses the parsing constructor: source SIX, acquirer 12345, type REF_NUM and reference
     * "678" print as "1:12345:1:678", with the acquirer id unpadded.
     */
    @Override
    public String toString() {
        final String[] parts = new String[4];
        switch (sourceID) {
        case SOURCE_SPECIAL:
            parts[0] = "0";
            break;
        case SOURCE_SIX:
            parts[0] = "1";
            break;
        case SOURCE_EP2:
            parts[0] = "2";
            break;
        }
        parts[1] = String.format("%d", acqID);
        switch (refType) {
        case REFTYPE_REF_NUM:
            parts[2] = "1";
            break;
        case REFTYPE_TID_SEQ_CNT:
            parts[2] = "2";
            break;
        case REFTYPE_SAFERPAY:
            parts[2] = "3";
            break;
        case REFTYPE_COMBINED:
            parts[2] = "4";
            break;
        }
        parts[3] = reference;

        return String.format("%s:%s:%s:%s", parts[0], parts[1], parts[2], parts[3]);
    }

    /**
     * The whole string is parsed, so a malformed type or source throws even though only the
     * acquirer id is returned.
     */
    public static long parseAcqId(String sixTrxRefNum) {
        SixTransactionReference sixTrxRef = new SixTransactionReference(sixTrxRefNum);
        return sixTrxRef.getAcqID();
    }

    /**
     * Order of precedence: a non-null acqId is returned as is, then acqTransRef is used, then the
     * full reference string, and otherwise null. For "0100000012345678", the prefix "01" selects
     * characters 2 to 12, "00000012345", which gives 12345. The prefix "09" gives null. Any other
     * prefix, a string too short to slice, or non-digits reach the throw below, because substring
     * and parseLong exceptions are caught and execution then falls through.
     */
    public static Long parseAcqId(String sixTrxRefNum, String acqTransRef, Long acqId) {
        if (acqId != null) {
            return acqId;
        }
        if (acqTransRef != null) {
            try {
                switch (acqTransRef.substring(0, 2)) {
                case "01":
                    return Long.parseLong(acqTransRef.substring(2, 13));
                case "09":
                    return null;
                }
            } catch (Exception e) {
                // reported below as invalid format
            }
            throw new IllegalArgumentException(String.format("AcqTransRef: Invalid format: '%s'", acqTransRef));
        }
        if (sixTrxRefNum != null) {
            return parseAcqId(sixTrxRefNum);
        }
        return null;
    }

    /**
     * REF_NUM gives "01", then the acquirer id zero-padded to 11 digits, then the reference. For
     * example, "1:12345:1:678" gives "0100000012345678", and parseAcqId reads that back as 12345.
     */
    public static String parseAcqTransRef(String refNum) {
        SixTransactionReference sixTrxRef = new SixTransactionReference(refNum);
        switch (sixTrxRef.getRefType()) {
        case REFTYPE_REF_NUM:
            return String.format("01%011d%s", sixTrxRef.getAcqID(), sixTrxRef.getReference());

        case REFTYPE_COMBINED:
            // A combined reference holds an 8-character terminal id, an 8-character sequence
            // counter and then the transaction reference. Fewer than 16 characters makes substring
            // throw; exactly 16 gives an empty suffix without error.
            try {
                // Only the part of the reference after TID and sequence counter is used
                return String.format("01%011d%s", sixTrxRef.getAcqID(), sixTrxRef.getReference().substring(16));

            } catch (Exception e) {
                throw new IllegalArgumentException(String.format("SixTrxRefNum: Invalid format (TransRef): '%s'", refNum));
            }
        // These types return null, so the two-argument overload falls back to its supplied value.
        case REFTYPE_TID_SEQ_CNT:
        case REFTYPE_SAFERPAY:
        default:
            return null;
        }
    }

    /**
     * A malformed refNum still throws here instead of falling back to transRef.
     */
    public static String parseAcqTransRef(String refNum, String transRef) {
        String acqTransRef = null;
        if (refNum != null) {
            // We got a transaction reference number -> extract/generate
            // ACQ transaction reference
            acqTransRef = parseAcqTransRef(refNum);
        }
        if (acqTransRef == null) {
            // No transaction reference number or ACQ transaction reference
            // derived -> use specified one
            acqTransRef = transRef;
        }
        return acqTransRef;
    }

    public static String parseTrmTransRef(String sixTrxRefNum) {
        SixTransactionReference sixTrxRef = new SixTransactionReference(sixTrxRefNum);
        switch (sixTrxRef.getRefType()) {
        case REFTYPE_TID_SEQ_CNT:
            // The result is "00", the first 8 characters, and then the remainder as a number,
            // which strips leading zeros: "ABCD12340000042" gives "00ABCD123442". No try block
            // wraps this, so a short or non-numeric reference throws
            // StringIndexOutOfBoundsException or NumberFormatException directly.
            return "00" + sixTrxRef.getReference().substring(0, 8) + Long.parseLong(sixTrxRef.getReference().substring(8));
        case REFTYPE_COMBINED:
            try {
                // Only characters 8 to 15 form the counter, so "ABCD1234000000429" also gives
                // "00ABCD123442".
                return "00" + sixTrxRef.getReference().substring(0, 8) + Long.parseLong(sixTrxRef.getReference().substring(8, 16));
            } catch (Exception e) {
                throw new IllegalArgumentException(String.format("SixTrxRefNum: Invalid format (TID + TransSeq): '%s'", sixTrxRefNum));
            }
        case REFTYPE_REF_NUM:
        case REFTYPE_SAFERPAY:
        default:
            return null;
        }
    }

    public static String parseTrmTransRef(String sixTrxRefNum, String trmTransRef) {
        String refTrmTransRef = null;
        if (sixTrxRefNum != null) {
            // We got a transaction reference number -> extract
            // terminal transaction reference
            refTrmTransRef = parseTrmTransRef(sixTrxRefNum);
        }

        if (refTrmTransRef == null) {
            // No transaction reference number or terminal transaction reference
            // derived -> use specified one
            refTrmTransRef = trmTransRef;
        }
        return refTrmTransRef;
    }

    public static Long parseTransSeq(String sixTrxRefNum) {
        SixTransactionReference sixTrxRef = new SixTransactionReference(sixTrxRefNum);
        switch (sixTrxRef.getRefType()) {
        case REFTYPE_TID_SEQ_CNT:
            // This is the same number that parseTrmTransRef appends: "ABCD12340000042" gives 42.
            return Long.parseLong(sixTrxRef.getReference().substring(8));
        case REFTYPE_COMBINED:
            try {
                return Long.parseLong(sixTrxRef.getReference().substring(8, 16));
            } catch (Exception e) {
                throw new IllegalArgumentException(String.format("SixTrxRefNum: Invalid format (TransSeq): '%s'", sixTrxRefNum));
            }
        case REFTYPE_REF_NUM:
        case REFTYPE_SAFERPAY:
        default:
            return null;
        }
    }

    /**
     * The derived counter wins over transSeq; transSeq is used only when sixTrxRefNum is null or
     * its type carries no counter.
     */
    public static Long parseTransSeq(String sixTrxRefNum, Long transSeq) {
        Long refTransSeq = null;
        if (sixTrxRefNum != null) {
            // We got a transaction reference number -> extract
            // transaction sequence counter
            refTransSeq = parseTransSeq(sixTrxRefNum);
        }

        if (refTransSeq == null) {
            // No transaction reference number or sequence counter
            // derived -> use specified one
            refTransSeq = transSeq;
        }
        return refTransSeq;
    }

    public static Long parseTransRef(String sixTrxRefNum) {
        SixTransactionReference sixTrxRef = new SixTransactionReference(sixTrxRefNum);
        switch (sixTrxRef.getRefType()) {
        case REFTYPE_REF_NUM:
            // The whole reference must be numeric: "678" gives 678, and anything else throws
            // NumberFormatException unwrapped.
            return Long.parseLong(sixTrxRef.getReference());
        case REFTYPE_COMBINED:
            try {
                // Characters from index 16 on: "ABCD1234000000429" gives 9. Exactly 16 characters
                // leave an empty string, which parseLong rejects, and that is reported as
                // IllegalArgumentException.
                return Long.parseLong(sixTrxRef.getReference().substring(16));
            } catch (Exception e) {
                throw new IllegalArgumentException(String.format("SixTrxRefNum: Invalid format (TransRef): '%s'", sixTrxRefNum));
            }
        case REFTYPE_TID_SEQ_CNT:
        case REFTYPE_SAFERPAY:
        default:
            return null;
        }
    }

    public static Long parseTransRef(String sixTrxRefNum, Long transRef) {
        Long refTransRef = null;
        if (sixTrxRefNum != null) {
            // We got a transaction reference number -> extract
            // transaction reference
            refTransRef = parseTransRef(sixTrxRefNum);
        }

        if (refTransRef == null) {
            // No transaction reference number or transaction reference
            // derived -> use specified one
            refTransRef = transRef;
        }
        return refTransRef;
    }

}
