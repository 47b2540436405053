package com.velneria.timapi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VasCheckoutInformation {

    private final List<LoyaltyCoupon> loyaltyCoupons;
    private final List<LoyaltyInformation> loyaltyInformation;
    private final Boolean provideBasket;
    private final List<VasInformationList> vasInformationList;

    public VasCheckoutInformation(List<LoyaltyCoupon> loyaltyCoupons, List<LoyaltyInformation> loyaltyInformation, Boolean provideBasket,
            List<VasInformationList> vasInformationList) {
        super();

        // Each coupon is copied and the list is made unmodifiable. Null stays null rather than
        // becoming an empty list.
        if (loyaltyCoupons != null) {
            final List<LoyaltyCoupon> loyaltyCouponList = new ArrayList<LoyaltyCoupon>();
            for (final LoyaltyCoupon coupon : loyaltyCoupons) {
                loyaltyCouponList.add(new LoyaltyCoupon(coupon));
            }
            this.loyaltyCoupons = Collections.unmodifiableList(loyaltyCouponList);
        } else {
            this.loyaltyCoupons = null;
        }

        // Same copy rule as for the coupons: copied elements, unmodifiable list, null kept.
        if (loyaltyInformation != null) {
            final List<LoyaltyInformation> loyaltyInformationList = new ArrayList<LoyaltyInformation>();
            for (final LoyaltyInformation info : loyaltyInformation) {
                loyaltyInformationList.add(new LoyaltyInformation(info));
            }
            this.loyaltyInformation = Collections.unmodifiableList(loyaltyInformationList);
        } else {
            this.loyaltyInformation = null;
        }

        this.provideBasket = provideBasket;

        if (vasInformationList != null) {
            // Shallow copy: the list is new but its elements are shared, and the getter returns
            // this list itself.
            this.vasInformationList = new ArrayList<VasInformationList>(vasInformationList);
        } else {
            this.vasInformationList = null;
        }
    }

    /**
     * @return all loyalty coupons. Can be abstained from data list if not all coupons should be submittet
     */
    public List<LoyaltyCoupon> getLoyaltyCoupons() {
        return loyaltyCoupons;
    }

    /**
     * @return all loyalty informations. Can be abstained from data list if not all loyalty informations should be submitted
     */
    public List<LoyaltyInformation> getLoyaltyInformation() {
        return loyaltyInformation;
    }

    /**
     * @return if true: Trm must send a Basket element on payment operations
     *         if false: Trm must not send a Basket element on payment operations
     */
    public Boolean getProvideBasket() {
        // May be null when the caller gave no value, so unboxing needs a null check.
        return provideBasket;
    }

    /**
     * Instead of loyaltyCoupons or loyaltyInformation terminals that support the VasDataSet could use this element for provide VAS Information data
     * sets before checkout
     *
     * @return VAS information data list
     */
    public List<VasInformationList> getVasInformationList() {
        return vasInformationList;
    }
}
