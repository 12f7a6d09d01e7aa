/*
 * Shows numbered help tips in a RecyclerView, binding each NeedHelpItem's title and description
 * into a row and marking the row with a bullet image chosen by its position.
 */
package com.torvilor.android.setupnew.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.torvilor.android.R;
import com.torvilor.android.setupnew.models.NeedHelpItem;
import com.torvilor.android.widget.ArloTextView;

import java.util.ArrayList;

public class NeedHelpItemsAdapter extends RecyclerView.Adapter<NeedHelpItemsAdapter.NeedHelpViewHolder> implements View.OnClickListener {

    private ArrayList<NeedHelpItem> items = new ArrayList<>();

    public NeedHelpItemsAdapter(ArrayList<NeedHelpItem> items) {
        this.items = items;
    }

    @Override
    public NeedHelpViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater cardViewInflater = LayoutInflater.from(parent.getContext());
        View view = cardViewInflater.inflate(R.layout.setup_need_help_item, parent, false);

        return new NeedHelpViewHolder(view);
    }

    @Override
    public void onBindViewHolder(NeedHelpViewHolder itemViewHolder, int position) {
        NeedHelpItem needHelpItem = items.get(position);
        itemViewHolder.tvTitle.setText(needHelpItem.getTitle());
        itemViewHolder.tvDescription.setText(needHelpItem.getDescription());
        // Only the first row gets img_n1 and every later row gets img_n2, so three items show n1,
        // n2, n2.
        if (position == 0)
            itemViewHolder.ivBullet.setImageResource(R.drawable.img_n1);
        else
            itemViewHolder.ivBullet.setImageResource(R.drawable.img_n2);
    }

    @Override
    public int getItemCount() {
        // The list given to the constructor must be non-null, since size() is called on it
        // directly.
        return items.size();
    }

    @Override
    public void onClick(View view) {
        try {
            RecyclerView recyclerView = (RecyclerView) view.getParent();
            recyclerView.getChildLayoutPosition(view);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    class NeedHelpViewHolder extends RecyclerView.ViewHolder {
        /**
         * Looked up once per holder so that binding only sets text and images. The layout must
         * hold these ids, with ArloTextView for the two text views, or the casts fail.
         */
        public ArloTextView tvTitle, tvDescription;
        public ImageView ivBullet;

        public NeedHelpViewHolder(View view) {
            super(view);
            tvTitle = (ArloTextView) view.findViewById(R.id.tvBulletTitle1);
            tvDescription = (ArloTextView) view.findViewById(R.id.tvBulletInstruction1);
            ivBullet = (ImageView) view.findViewById(R.id.ivBullet1);
        }
    }
}
