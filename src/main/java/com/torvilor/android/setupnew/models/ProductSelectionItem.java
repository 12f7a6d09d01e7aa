/*
 * Holds what one product choice shows: product type, image resource id, category and product
 * titles, and an optional text color. Only the text color can change after construction.
 */
package com.torvilor.android.setupnew.models;

import com.torvilor.android.setupnew.enums.ProductType;

public class ProductSelectionItem {

    private ProductType productType;
    private int imageResourceId;
    private String categoryTitle;
    private String productTitle;
    /**
     * Stays null unless the five-argument constructor or setCustomTextColor sets it, so null means
     * no custom color was given.
     */
    private Integer customTextColor;

    public ProductSelectionItem(ProductType productType, int imageResourceId, String categoryTitle, String productTitle) {
        this.productType = productType;
        this.imageResourceId = imageResourceId;
        this.categoryTitle = categoryTitle;
        this.productTitle = productTitle;
    }

    /**
     * Delegates to the four-argument constructor, then boxes the int color into the nullable
     * field.
     */
    public ProductSelectionItem(ProductType productType, int imageResourceId, String categoryTitle, String productTitle, int customTextColor) {
        this(productType, imageResourceId, categoryTitle, productTitle);
        this.customTextColor = customTextColor;
    }

    public ProductType getProductType() {
        return productType;
    }

    public int getImageResourceId() {
        return imageResourceId;
    }

    public String getCategoryTitle() {
        return categoryTitle;
    }

    public String getProductTitle() {
        return productTitle;
    }

    public Integer getCustomTextColor() {
        return customTextColor;
    }

    public void setCustomTextColor(Integer customTextColor) {
        this.customTextColor = customTextColor;
    }
}
