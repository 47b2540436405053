/*
 * Holds the settings for a dialog request: brand bar and brand mode, resource, theme, timeout,
 * language, placeholder items, resource parameters, a dynamic placeholder and a QR code. Each
 * field starts with a default, so a new request is usable before any setter runs. The setters for
 * brand mode, theme, timeout, dynamic placeholder and QR code check their argument and throw
 * IllegalArgumentException on bad input. The brand bar and placeholder items are copied when set
 * and when read.
 */
package com.velneria.timapi;

import com.velneria.timapi.constants.BrandBarBrand;
import com.velneria.timapi.constants.BrandMode;
import com.velneria.timapi.constants.ResourceId;
import com.velneria.timapi.constants.ResourceParameterType;
import com.velneria.timapi.constants.Theme;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShowDialogRequest {
  
  /**
   * Empty by default; setBrandBar and getBrandBar copy the list, so callers never hold this
   * instance.
   */
  private List<BrandBarBrand> brandBar = new ArrayList<BrandBarBrand>();
  private BrandMode brandMode = BrandMode.ALL;
  
  private ResourceId resourceId = ResourceId.POST_WELCOME_CARD;
  private Theme theme = Theme.SIX;
  /**
   * Default timeout; setTimeout allows any value from 0 up.
   */
  private int timeout = 60;
  /**
   * Null means no language has been set.
   */
  private String language = null;
  
  /**
   * Placeholder texts keyed by an integer; copied on set and get, like the brand bar.
   */
  private Map<Integer, String> placeholderItems = new HashMap<Integer, String>();
  private Map<ResourceParameterType, String> resourceParameters = new HashMap<ResourceParameterType, String>();
  private String dynamicPlaceholder = null;
  private String qrCode = null;
  
  public ShowDialogRequest() {
  }
  
  /**
   * Copy constructor: the list and both maps are copied, so adding to one request's collections
   * later does not change the other, while enum and String values are shared.
   */
  public ShowDialogRequest(ShowDialogRequest other) {
    brandBar = new ArrayList<BrandBarBrand>(other.brandBar);
    brandMode = other.brandMode;
    resourceId = other.resourceId;
    theme = other.theme;
    timeout = other.timeout;
    language = other.language;
    placeholderItems = new HashMap<Integer, String>(other.placeholderItems);
    // The field initializer has already made an empty HashMap, so putAll fills a fresh map for
    // this request rather than reusing the other request's.
    resourceParameters.putAll(other.resourceParameters);
    dynamicPlaceholder = other.dynamicPlaceholder;
    qrCode = other.qrCode;
  }
  
  public List<BrandBarBrand> getBrandBar() {
    // A copy is returned, so changes to the result do not reach the request.
    return new ArrayList<BrandBarBrand>(brandBar);
  }
  
  public void setBrandBar(List<BrandBarBrand> brandBar) {
    // A null argument fails with a NullPointerException from the ArrayList copy constructor.
    this.brandBar = new ArrayList<BrandBarBrand>(brandBar);
  }
  
  public BrandMode getBrandMode() {
    return brandMode;
  }
  
  public void setBrandMode(BrandMode brandMode) {
    // Rejecting null keeps brandMode non-null from its ALL default onward.
    if (brandMode == null) {
      throw new IllegalArgumentException();
    }
    this.brandMode = brandMode;
  }
  
  public ResourceId getResourceId() {
    return resourceId;
  }
  
  public void setResourceId(ResourceId resourceId) {
    this.resourceId = resourceId;
  }
  
  public Theme getTheme() {
    return theme;
  }
  
  public void setTheme(Theme theme) {
    if (theme == null) {
      throw new IllegalArgumentException();
    }
    this.theme = theme;
  }
  
  public int getTimeout() {
    return timeout;
  }
  
  public void setTimeout(int timeout) {
    // Only negative values are rejected, so 0 is accepted; for example -1 throws and 0 is stored.
    if (timeout < 0) {
      throw new IllegalArgumentException();
    }
    this.timeout = timeout;
  }
  
  public String getLanguage() {
    return language;
  }
  
  public void setLanguage(String language) {
    this.language = language;
  }
  
  public Map<Integer, String> getPlaceholderItems() {
    return new HashMap<Integer, String>(placeholderItems);
  }
  
  public void setPlaceholderItems(Map<Integer, String> placeholderItems) {
    this.placeholderItems = new HashMap<Integer, String>(placeholderItems);
  }
  
  public Map<ResourceParameterType, String> getResourceParameters() {
    return resourceParameters;
  }
  
  public void setResourceParameters(Map<ResourceParameterType, String> resourceParameters) {
    this.resourceParameters = new HashMap<ResourceParameterType, String>(resourceParameters);
  }
  
  public String getDynamicPlaceholder() {
    return dynamicPlaceholder;
  }
  
  public void setDynamicPlaceholder(String dynamicPlaceholder) {
    // The limit counts String chars: 4000 is stored, 4001 throws.
    if (dynamicPlaceholder.length() > 4000) {
      throw new IllegalArgumentException();
    }
    this.dynamicPlaceholder = dynamicPlaceholder;
  }
  
  public String getQrCode() {
    return qrCode;
  }
  
  public void setQrCode(String qrCode) {
    // Once set, qrCode is always 1 to 4000 chars long; for example "" and a 4001-char string both
    // throw, and a one-char string is stored.
    if (qrCode == null || qrCode.isEmpty() || qrCode.length() > 4000) {
      throw new IllegalArgumentException();
    }
    this.qrCode = qrCode;
  }

}
