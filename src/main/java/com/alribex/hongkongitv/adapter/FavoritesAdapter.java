/*
 * Shows the user's saved favorites as rows with a picture, a text and a date, and lets each row be
 * opened or removed. Binding loads the picture with Glide and formats in_date. Clicking a row
 * opens DetailActivity with the nid, the title and the raw seconds. The cancel button sends a
 * cancel-collection request through Retrofit. The favorite goes back to the hosting
 * FavoritesActivity to be dropped from its list only when the server answers with status 200; a
 * failed call is only logged.
 */
package com.alribex.hongkongitv.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.alribex.hongkongitv.R;
import com.alribex.hongkongitv.api.CollectionApi;
import com.alribex.hongkongitv.bean.Favorites;
import com.alribex.hongkongitv.interfaces.IServices;
import com.alribex.hongkongitv.util.Base;
import com.alribex.hongkongitv.util.HttpUtil;
import com.alribex.hongkongitv.view.activity.DetailActivity;
import com.alribex.hongkongitv.view.activity.FavoritesActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class FavoritesAdapter extends RecyclerView.Adapter<FavoritesAdapter.ViewHolder> {
    private String TAG = "FavoritesAdapter";
    /**
     * Also used for inflating, starting DetailActivity and the cast in requestCancel, so it must
     * be an activity context.
     */
    private Context mContext;
    private List<Favorites> list;

    public FavoritesAdapter(Context context, List<Favorites> list) {
        this.mContext = context;
        this.list = list;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_favorites, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Final so both click listeners keep the favorite bound at this position, even after the
        // holder is recycled for another row.
        final Favorites favorites = list.get(position);
        Glide.with(mContext).load(favorites.getPic()).into(holder.pic);
        holder.content.setText(favorites.getContent());
        // in_date is in seconds
        holder.date.setText(new SimpleDateFormat("yyyy-MM-dd").format(new Date(Long.parseLong(favorites.getIn_date()) * 1000)));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, DetailActivity.class);
                // Parsed only on click, so a non-numeric nid fails at that point, not when the
                // list is shown.
                intent.putExtra("nid", Integer.parseInt(favorites.getNid()));
                intent.putExtra("title", favorites.getContent());
                // Passed as seconds, without the ×1000 applied for display.
                intent.putExtra("date", Long.parseLong(favorites.getIn_date()));
                mContext.startActivity(intent);
            }
        });
        holder.cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestCancel(favorites);
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Sends two maps: the integer parameters (the client timestamp and uid) and the string
     * parameters (the encrypted time, nid and lang). Integer.valueOf needs the timestamp string to
     * fit in an int, or it throws before any request is made.
     */
    private void requestCancel(final Favorites favorites) {
        String timestamp = Base.getInstance().getTimestamp();
        String enTime = Base.getInstance().getEncryptTime(timestamp);
        String language = Base.getInstance().getLanguage();
        Map<String, Integer> map = new HashMap<>();
        map.put("int_client", Integer.valueOf(timestamp));
        map.put("uid", Base.getInstance().getUid());
        Map<String, String> map1 = new HashMap<>();
        map1.put("str_server", enTime);
        map1.put("nid", favorites.getNid());
        map1.put("lang", language);

        Retrofit retrofit = HttpUtil.getRetrofit();
        // Writes the path into HttpUtil's shared static field, which HttpUtil.getUrl combines with
        // the base url, so this also changes the cache key that other code reads.
        HttpUtil.setMethod("api.php?mod=news&extra=cancel_collection&lang=" + language);
        IServices iServices = retrofit.create(IServices.class);
        iServices.getCancelCollectionData(map, map1).enqueue(new Callback<CollectionApi>() {
            @Override
            public void onResponse(Call<CollectionApi> call, Response<CollectionApi> response) {
                // A null body or any status other than 200 leaves the row in place. The cast
                // requires the adapter to have been built with a FavoritesActivity.
                if (response.body() != null && response.body().getStatus() == 200) {
                    ((FavoritesActivity) mContext).removeFavorite(favorites);
                }
            }

            @Override
            public void onFailure(Call<CollectionApi> call, Throwable t) {
                // Nothing is shown to the user, and the favorite stays listed.
                Log.d(TAG, "onFailure: " + t.getMessage());
            }
        });
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView pic;
        TextView content;
        TextView date;
        ImageButton cancel;

        ViewHolder(View view) {
            super(view);
            pic = (ImageView) view.findViewById(R.id.favorites_pic);
            content = (TextView) view.findViewById(R.id.favorites_content);
            date = (TextView) view.findViewById(R.id.favorites_date);
            cancel = (ImageButton) view.findViewById(R.id.ibt_cancel);
        }
    }
}
