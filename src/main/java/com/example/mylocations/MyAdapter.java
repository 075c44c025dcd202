/*
 * Holds the in-memory list of MyLocation items shown in the RecyclerView and binds each one to a
 * card with its title and tags. Each bound title and tag group carries its list position and the
 * PREVIEW_ITEM code as view tags. The shared click listener, MapsActivity.onClick, uses them to
 * open that item's preview. Items are only appended, through add, which rebinds the whole list.
 */
package com.example.mylocations;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import me.gujun.android.taggroup.TagGroup;

public class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {
    private ArrayList<MyLocation> mDataset=new ArrayList<MyLocation>();
    /**
     * Each holder copies this when it is created, so setOnClickListener must run before the first
     * holder exists; later changes do not reach existing holders.
     */
    private View.OnClickListener onClickListener;
    private Context context;

    public void setOnClickListener(View.OnClickListener onClickListener){
        this.onClickListener=onClickListener;
    }

    public MyAdapter(Context context){
        this.context=context;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        TextView title;
        TagGroup tags;

        public MyViewHolder(View v) {
            super(v);
            cardView = v.findViewById(R.id.location_card_id);
            title = v.findViewById(R.id.title);
            tags = v.findViewById(R.id.tag_group_id);
            title.setOnClickListener(onClickListener);
            tags.setOnClickListener(onClickListener);
        }
    }

    // Create new views (invoked by the layout manager)
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.location_item, parent, false);
        return new MyViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        holder.cardView.setAnimation(AnimationUtils.loadAnimation(context,R.anim.fade_scale_animation));
        MyLocation myLocation=mDataset.get(position);
        holder.title.setText(myLocation.title);
        holder.tags.setTags(myLocation.tags);
        // The position tag is refreshed on every bind because recycled holders move between rows.
        holder.title.setTag(R.integer.postion,position);
        holder.tags.setTag(R.integer.postion,position);
        holder.title.setTag(R.integer.next_view, MyViews.PREVIEW_ITEM);
        holder.tags.setTag(R.integer.next_view,MyViews.PREVIEW_ITEM);
    }

    public void add(MyLocation myLocation){
        mDataset.add(myLocation);
        // Full rebind, so every visible card replays its fade animation.
        notifyDataSetChanged();
    }

    public ArrayList<MyLocation> getAllLocations(){
        // Returns the adapter's own list, not a copy.
        return mDataset;
    }

    public MyLocation get(int position){
        return this.mDataset.get(position);
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDataset.size();
    }
}
