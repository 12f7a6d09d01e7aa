/*
 * Shows product choices in a RecyclerView and turns a tap back into that item's ProductType. Each
 * ProductSelectionItem is bound to a row with its image, its category title and a bold product
 * title. The adapter itself is the click listener of every row. It works out the tapped position
 * from the row's place in its parent RecyclerView instead of storing it in the holder. The context
 * is captured whenever a holder is created, and binding uses it for the default text color.
 */
package com.torvilor.android.setupnew.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.torvilor.android.R;
import com.torvilor.android.setupnew.enums.ProductType;
import com.torvilor.android.setupnew.models.ProductSelectionItem;
import com.torvilor.android.utils.AppTypeface;
import com.torvilor.android.widget.ArloTextView;

import java.util.ArrayList;

public class ProductSelectionAdapter extends RecyclerView.Adapter<ProductSelectionAdapter.ProductViewHolder> implements View.OnClickListener{

    /**
     * The constructor always overwrites this with the caller's list, keeping that same reference
     * rather than a copy, so getItemCount and binding read the caller's list directly.
     */
    private ArrayList<ProductSelectionItem> items = new ArrayList<>();
    /**
     * Optional; while it is null, taps on rows are ignored.
     */
    private OnProductItemClickListener onProductItemClickListener;
    /**
     * Taken from the parent in onCreateViewHolder; onBindViewHolder relies on it for the white
     * default color, which works because a holder is always created before it is bound.
     */
    private Context mContext;

    /**
     * Receives the ProductType of the row that was tapped.
     */
    public interface OnProductItemClickListener{
        public void onProductTypeClicked(ProductType productType);
    }

    public ProductSelectionAdapter(ArrayList<ProductSelectionItem> items){
        this.items = items;
    }

    public void setOnProductItemClickListener(final OnProductItemClickListener onProductItemClickListener){
        this.onProductItemClickListener = onProductItemClickListener;
    }

    @Override
    public ProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        mContext = parent.getContext();
        // attachToRoot is false because the RecyclerView attaches the row itself.
        return new ProductViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.setup_product_selection_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ProductViewHolder holder, int position) {
        ProductSelectionItem item = items.get(position);

        holder.ivProduct.setImageResource(item.getImageResourceId());
        holder.tvCategoryTitle.setText(item.getCategoryTitle());
        holder.tvProductTitle.setText(item.getProductTitle());
        holder.tvProductTitle.setTypeface(AppTypeface.BOLD);

        // Use the item's custom text color if it has one, white otherwise
        if (item.getCustomTextColor() != null) {
            holder.tvCategoryTitle.setTextColor(item.getCustomTextColor());
            holder.tvProductTitle.setTextColor(item.getCustomTextColor());
        } else {
            holder.tvCategoryTitle.setTextColor(mContext.getResources().getColor(R.color.arlo_white_fill));
            holder.tvProductTitle.setTextColor(mContext.getResources().getColor(R.color.arlo_white_fill));
        }

        // All rows share this one listener and carry no position of their own, so a recycled row
        // needs nothing reset when it is bound again.
        holder.itemView.setOnClickListener(this);
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onClick(View v) {
        try{
            // The tapped view is taken to be a direct child of the RecyclerView; the cast and the
            // list lookup both sit inside the try, so any failure is only printed and no callback
            // is made.
            final RecyclerView recyclerView = (RecyclerView)v.getParent();
            // The layout position is used directly as the index into items.
            final int position = recyclerView.getChildLayoutPosition(v);

            if (onProductItemClickListener != null) {
                onProductItemClickListener.onProductTypeClicked(items.get(position).getProductType());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the three child views once per inflated row, so that binding does not search the
     * layout again.
     */
    class ProductViewHolder extends RecyclerView.ViewHolder {

        private View itemView;
        private ImageView ivProduct;
        private ArloTextView tvCategoryTitle;
        private ArloTextView tvProductTitle;

        public ProductViewHolder(View itemView) {
            super(itemView);

            this.itemView = itemView;

            ivProduct = (ImageView) itemView.findViewById(R.id.setup_product_selection_item_image);
            tvCategoryTitle = (ArloTextView) itemView.findViewById(R.id.setup_product_selection_item_category_title);
            tvProductTitle = (ArloTextView) itemView.findViewById(R.id.setup_product_selection_item_product_title);
        }
    }
}
