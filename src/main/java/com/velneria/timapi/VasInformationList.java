package com.velneria.timapi;

/**
 * Value-added-service information of one provider.
 */
public class VasInformationList {
}
