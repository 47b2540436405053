/*
 * Mutable holder for a reconfiguration mode and acquirer ID, both null until a setter assigns
 * them.
 */
package com.velneria.timapi;

import com.velneria.timapi.constants.ReconfigMode;

/**
 * Parameters for a reconfiguration: the reconfiguration mode and the acquirer ID.
 */
public class ReconfigParameters {
    private ReconfigMode reconfigMode = null;
    private Long acqId = null;

    public ReconfigParameters() {
    }

    /**
     * Copies both fields from src; a null src throws NullPointerException.
     */
    public ReconfigParameters(ReconfigParameters src) {
        this.reconfigMode = src.reconfigMode;
        this.acqId = src.acqId;
    }

    public ReconfigMode getReconfigMode() {
        return reconfigMode;
    }

    public void setReconfigMode(ReconfigMode reconfigMode) {
        this.reconfigMode = reconfigMode;
    }

    public Long getAcqId() {
        return acqId;
    }

    public void setAcqId(Long acqId) {
        this.acqId = acqId;
    }

    @Override
    public String toString() {
        // acqId is quoted even when unset, printing as acqId='null'.
        return getClass().getCanonicalName() +
                "(reconfigMode=" + reconfigMode +
                " acqId=\'" + acqId + "\'" +
                ")";
    }
}
