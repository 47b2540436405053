package com.velneria.timapi;

import java.util.ArrayList;
import java.util.List;

public class VasResult {

    private final List<VasInformationList> vasInformationList;

    public VasResult(List<VasInformationList> vasInformationList) {
        super();

        // Shallow copy: the elements are shared and the getter returns this list itself. Null
        // stays null.
        if (vasInformationList != null) {
            this.vasInformationList = new ArrayList<VasInformationList>(vasInformationList);
        } else {
            this.vasInformationList = null;
        }
    }

    /**
     * @return VAS information data list after each transaction operation. The list contains results of each VAS applications. The user can have to
     *         choice to use one or more VAS applications within one transaction. The user selects one or more VAS application on the terminal. After
     *         the VAS transaction the list is filled with the result of all VasInformation.
     */
    public List<VasInformationList> getVasInformationList() {
        return vasInformationList;
    }
}
