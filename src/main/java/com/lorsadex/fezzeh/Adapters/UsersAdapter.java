/*
 * Binds a list of User objects to rows of the item_user_horizontal layout. Each row shows the
 * user's name and a small view coloured green when the user is online and dark gray otherwise.
 * Tapping a row passes that row's User to the listener given at construction.
 */
package com.lorsadex.fezzeh.Adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.lorsadex.fezzeh.Model.User;
import com.lorsadex.fezzeh.R;

import java.util.ArrayList;

/**
 * The horizontal users strip (item_user_horizontal): name and an online dot; a tap reports the
 * user.
 */
public class UsersAdapter extends RecyclerView.Adapter<UsersAdapter.ViewHolder> {

    public interface OnUserClickListener {
        void onUserClick(User user);
    }

    /**
     * The caller's list is held as given, so rows follow whatever that list holds when
     * RecyclerView next binds.
     */
    private final ArrayList<User> users;
    /**
     * May be null, in which case taps do nothing (see the check in onBindViewHolder).
     */
    private final OnUserClickListener listener;

    public UsersAdapter(ArrayList<User> users, OnUserClickListener listener) {
        this.users = users;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_user_horizontal, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        User user = users.get(position);
        holder.userName.setText(user.getName());
        holder.onlineIndicator.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(),
                user.isOnline() ? R.color.green_500 : android.R.color.darker_gray));
        // The click listener is replaced on every bind, so a recycled row reports the user it
        // currently shows, not the one it was first bound to.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onUserClick(user);
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return users == null ? 0 : users.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView userName;
        View onlineIndicator;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            userName = itemView.findViewById(R.id.userName);
            onlineIndicator = itemView.findViewById(R.id.onlineIndicator);
        }
    }
}
