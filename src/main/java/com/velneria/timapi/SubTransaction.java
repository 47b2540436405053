/*
 * Describes one sub-transaction: its transaction type, an optional amount, and a rate with its
 * exponent. It converts to and from a TimSavedState. createSavedState writes the fields under the
 * keys function, amount, rate and rateExponent, and the TimSavedState constructor reads them back
 * under the same keys, so renaming a key on one side alone breaks restoring.
 */
package com.velneria.timapi;

import com.velneria.timapi.constants.TransactionType;
import com.velneria.timapi.internal.TimSavedState;

public class SubTransaction {
  
  /**
   * PURCHASE is both the default here and the fallback when restoring from a saved state.
   */
  private TransactionType function = TransactionType.PURCHASE;
  private Amount amount = null;
  private Long rate = null;
  private Long rateExponent = null;

  public SubTransaction() {
  }
  
  public Amount getAmount() {
    return amount;
  }
  
  public void setAmount(Amount amount) {
    this.amount = amount;
  }
  
  public Long getRate() {
    return rate;
  }
  
  public void setRate(Long rate) {
    this.rate = rate;
  }
  
  public Long getRateExponent() {
    return rateExponent;
  }

  public void setRateExponent(Long rateExponent) {
    this.rateExponent = rateExponent;
  }

  public TransactionType getFunction() {
    return function;
  }
  
  /**
   * Only PURCHASE, GIRO and CASH_ADVANCE are stored; any other type throws, and null throws a
   * NullPointerException from the switch.
   */
  public void setFunction(TransactionType function) {
    switch (function) {
    case PURCHASE:
    case GIRO:
    case CASH_ADVANCE:
      this.function = function;
      break;
    default:
      throw new IllegalArgumentException("function has to be PURCHASE, GIRO or CASH_ADVANCE");
    }
  }

  /**
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append(getClass().getCanonicalName());
    sb.append("(");
    sb.append("amount=").append(amount);
    sb.append(" ");
    sb.append("rate=").append(rate);
    sb.append(" ");
    sb.append("rateExponent=").append(rateExponent);
    sb.append(")");
    return sb.toString();
  }
  
  /**
   * Restores the fields from the keys written by createSavedState; a missing function falls back
   * to PURCHASE.
   */
  public SubTransaction(TimSavedState savedState) {
    this.function = savedState.getEnum("function", TransactionType.class, TransactionType.PURCHASE);
    // The loader builds the Amount from its own nested saved state.
    this.amount = savedState.getSavedState("amount", new TimSavedState.SavedStateLoader<Amount>() {
      
      @Override
      public Amount load(TimSavedState state) {
        return new Amount(state);
      }
    });
    this.rate = savedState.getLong("rate");
    this.rateExponent = savedState.getLong("rateExponent");
  }

  public TimSavedState createSavedState() {
    TimSavedState savedState = new TimSavedState("subTransaction");
    savedState.addEnum("function", this.function);
    // A null amount is left out, so no nested "amount" state is written.
    if (this.amount != null) {
      savedState.addSavedState(this.amount.createSavedState("amount"));
    }
    savedState.addLong("rate", this.rate);
    savedState.addLong("rateExponent", this.rateExponent);
    return savedState;
  }
}
