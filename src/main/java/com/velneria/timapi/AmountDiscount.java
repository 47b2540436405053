package com.velneria.timapi;

/**
 * A discount on the transaction amount.
 */
public class AmountDiscount {
}
