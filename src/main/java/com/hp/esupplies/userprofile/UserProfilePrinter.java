/*
 * Mutable record for one printer in a profile, written and read by the convertor's
 * serializePrinter and deserializePrinter. copy makes a new instance with the same field values.
 * Since every field is a Boolean, Integer, Long, String or UUID, all immutable, setting a field on
 * the copy leaves the original unchanged. equals, hashCode and toString all cover the same nine
 * fields, so two printers are equal only when every field matches, with null matching only null.
 */
package com.hp.esupplies.userprofile;

import java.util.UUID;

final class UserProfilePrinter {

    // Instance Fields

    public Boolean deletePrinter = Boolean.FALSE;
    public Integer sortOrder;
    public Long    printerId;
    public Boolean suppliesOrderedFg;
    public String  alias;
    public String  sku;
    public String  serialNumber;
    public String  makeAndModel;
    public UUID    uuid;



    // Instance Methods

    public UserProfilePrinter copy() {
        // The copy gets exactly the fields assigned below, so a field added to the class has to be
        // added here as well as to equals, hashCode and toString.
        UserProfilePrinter printer = new UserProfilePrinter();
        printer.deletePrinter = this.deletePrinter;
        printer.alias = this.alias;
        printer.sku = this.sku;
        printer.sortOrder = this.sortOrder;
        printer.printerId = this.printerId;
        printer.suppliesOrderedFg = this.suppliesOrderedFg;
        printer.serialNumber = this.serialNumber;
        printer.makeAndModel = this.makeAndModel;
        printer.uuid = this.uuid;
        return printer;
    }

    @Override
    public boolean equals(Object aObject) {
        boolean lRetVal = true;
        if (this == aObject) {
            lRetVal = true;
        } else if (aObject == null || getClass() != aObject.getClass()) {
            lRetVal = false;
        } else {
            final UserProfilePrinter that = (UserProfilePrinter)aObject;
            // Each nested step uses the pattern !(a != null ? !a.equals(b) : b != null), which is
            // true when both values are null or both are equal; checking stops at the first field
            // that differs.
            lRetVal = !(alias != null ? !alias.equals(that.alias) : that.alias != null); 
            if (lRetVal) {
                lRetVal = !(deletePrinter != null ? !deletePrinter.equals(that.deletePrinter) : that.deletePrinter != null);
                if (lRetVal) {
                    lRetVal = !(makeAndModel != null ? !makeAndModel.equals(that.makeAndModel) : that.makeAndModel != null);
                    if (lRetVal) {
                        lRetVal = !(printerId != null ? !printerId.equals(that.printerId) : that.printerId != null);
                        if (lRetVal) {
                            lRetVal = !(serialNumber != null ? !serialNumber.equals(that.serialNumber)
                                                            : that.serialNumber != null);
                            if (lRetVal) {
                                lRetVal = !(sku != null ? !sku.equals(that.sku) : that.sku != null);
                                if (lRetVal) {
                                    lRetVal = !(sortOrder != null ? !sortOrder.equals(that.sortOrder) : that.sortOrder != null);
                                    if (lRetVal) {
                                        lRetVal = !(suppliesOrderedFg != null ? !suppliesOrderedFg
                                                                                                  .equals(that.suppliesOrderedFg)
                                                                             : that.suppliesOrderedFg != null);
                                        if (lRetVal) {
                                            lRetVal = !(uuid != null ? !uuid.equals(that.uuid) : that.uuid != null);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return lRetVal;
    }

    @Override
    public int hashCode() {
        // Starts from deletePrinter and folds in each field with 31, counting a null as 0. The
        // field order differs from equals but the set of fields is the same, so equal printers get
        // equal hashes.
        int result = deletePrinter != null ? deletePrinter.hashCode() : 0;
        result = 31 * result + (alias != null ? alias.hashCode() : 0);
        result = 31 * result + (sku != null ? sku.hashCode() : 0);
        result = 31 * result + (sortOrder != null ? sortOrder.hashCode() : 0);
        result = 31 * result + (printerId != null ? printerId.hashCode() : 0);
        result = 31 * result + (suppliesOrderedFg != null ? suppliesOrderedFg.hashCode() : 0);
        result = 31 * result + (serialNumber != null ? serialNumber.hashCode() : 0);
        result = 31 * result + (makeAndModel != null ? makeAndModel.hashCode() : 0);
        result = 31 * result + (uuid != null ? uuid.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // The String fields are wrapped in single quotes, so a null alias prints as alias='null'
        // and an empty one as alias=''.
        return "UserProfilePrinter{" + "deletePrinter=" + deletePrinter + ", sortOrder=" + sortOrder + ", printerId="
               + printerId + ", suppliesOrderedFg=" + suppliesOrderedFg + ", alias='" + alias + '\'' + ", sku='" + sku
               + '\'' + ", serialNumber='" + serialNumber + '\'' + ", makeAndModel='" + makeAndModel + '\'' + ", uuid="
               + uuid + '}';
    }

}
