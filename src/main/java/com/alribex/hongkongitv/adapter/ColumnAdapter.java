/*
 * Binds a list of Column beans to a RecyclerView: each entry gets an inflated item_column row that
 * shows only the column's name. The adapter holds the caller's list itself rather than a copy.
 * Changes the caller makes to that list show up once the caller notifies the adapter.
 */
package com.alribex.hongkongitv.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alribex.hongkongitv.R;
import com.alribex.hongkongitv.bean.Column;

import java.util.List;

public class ColumnAdapter extends RecyclerView.Adapter<ColumnAdapter.ViewHolder> {
    private List<Column> list;

    public ColumnAdapter(List<Column> list) {
        this.list = list;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_column, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.name.setText(list.get(position).getName());
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView name;

        ViewHolder(View view) {
            super(view);
            // Looked up once per holder, so binding a recycled row only has to set its text.
            name = (TextView) view.findViewById(R.id.column_name);
        }
    }
}
