/*
 * Plain row data for one purchasable SKU; purchaseState is null unless the item was purchased.
 */
package com.obmefen.momsays.activities;

public class PurchaseItem {
    public String title, price, description, sku;
    public Boolean purchased;
    public Integer purchaseState;
}
