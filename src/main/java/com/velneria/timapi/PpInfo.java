/*
 * Holds payment protocol information as a read-only value: the constructor stores five fields as
 * given, the getters return them unchanged, and toString lists only the fields that are set.
 */
package com.velneria.timapi;

import com.velneria.timapi.constants.PaymentProtocol;

/**
 * Payment protocol information.
 */
public class PpInfo {
    private final PaymentProtocol paymentProtocol;
    /**
     * Boxed Long fields accept null, which toString treats as absent and leaves out.
     */
    private final Long ppEp2TransSeqCntOrig;
    private final Long ppEp2TransSeqCnt;
    private final Long ppEp2AuthReslt;
    private final String ppEp2AuthRespC;

    /**
     * No argument is checked; any of the five may be null.
     */
    public PpInfo(final PaymentProtocol paymentProtocol,
                  final Long ppEp2TransSeqCntOrig,
                  final Long ppEp2TransSeqCnt,
                  final Long ppEp2AuthReslt,
                  final String ppEp2AuthRespC) {
        this.paymentProtocol = paymentProtocol;
        this.ppEp2TransSeqCntOrig = ppEp2TransSeqCntOrig;
        this.ppEp2TransSeqCnt = ppEp2TransSeqCnt;
        this.ppEp2AuthReslt = ppEp2AuthReslt;
        this.ppEp2AuthRespC = ppEp2AuthRespC;
    }

    /** See {@link PpInfo#paymentProtocol} */
    public PaymentProtocol getPaymentProtocol() {
        return paymentProtocol;
    }

    /** See {@link PpInfo#ppEp2TransSeqCntOrig} */
    public Long getPpEp2TransSeqCntOrig() {
        return ppEp2TransSeqCntOrig;
    }

    /** See {@link PpInfo#ppEp2TransSeqCnt} */
    public Long getPpEp2TransSeqCnt() {
        return ppEp2TransSeqCnt;
    }

    /** See {@link PpInfo#ppEp2AuthReslt} */
    public Long getPpEp2AuthReslt() {
        return ppEp2AuthReslt;
    }

    /** See {@link PpInfo#ppEp2AuthRespC} */
    public String getPpEp2AuthRespC() {
        return ppEp2AuthRespC;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getClass().getCanonicalName());
        sb.append("(");
        // Each field is appended only when non-null, each after a leading space except the
        // protocol, so an instance holding only ppEp2TransSeqCnt = 5 prints
        // "com.velneria.timapi.PpInfo( ppEp2TransSeqCnt='5')".
        if(paymentProtocol != null) {
            sb.append("paymentProtocol=");
            sb.append(paymentProtocol);
        }
        if(ppEp2TransSeqCntOrig != null) {
            // The two sequence counters are wrapped in single quotes; the authorization result and
            // response code are printed bare.
            sb.append(" ppEp2TransSeqCntOrig=\'");
            sb.append(ppEp2TransSeqCntOrig);
            sb.append('\'');
        }
        if(ppEp2TransSeqCnt != null) {
            sb.append(" ppEp2TransSeqCnt=\'");
            sb.append(ppEp2TransSeqCnt);
            sb.append('\'');
        }
        if(ppEp2AuthReslt != null) {
            sb.append(" ppEp2AuthReslt=");
            sb.append(ppEp2AuthReslt);
        }
        if(ppEp2AuthRespC != null) {
            sb.append(" ppEp2AuthRespC=");
            sb.append(ppEp2AuthRespC);
        }
        sb.append(")");
        return sb.toString();
    }
}
