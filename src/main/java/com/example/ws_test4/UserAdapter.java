/*
 * Shows a list of User records as rows of item_user_list in a RecyclerView. Each row shows a
 * running number, the user's fields, and Edit and Delete buttons that pass that row's User to
 * OnItemClickListener. setOffset shifts the numbering, and setUsers replaces the whole list and
 * redraws every row. View lookups happen once per holder; binding only fills them.
 */
package com.example.ws_test4;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class UserAdapter extends RecyclerView.Adapter<UserAdapter.UserViewHolder> {

    private List<User> userList;
    private OnItemClickListener listener;
    /**
     * Added to position + 1 to form the shown row number. setOffset sends no notify, so a new
     * value shows only when rows are next bound, for example after setUsers.
     */
    private int offset = 0;
    
    public UserAdapter(List<User> userList, OnItemClickListener listener) {
        this.userList = userList;
        this.listener = listener;
    }
    
    public void setOffset(int offset) {
        this.offset = offset;
    }

    @NonNull
    @Override
    public UserViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_user_list, parent, false);
        return new UserViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull UserViewHolder holder, int position) {
        User user = userList.get(position);
        
        // With offset 20, position 0 shows "21" and position 4 shows "25".
        holder.tvId.setText(String.valueOf(offset + position + 1)); 
        
        holder.tvNfcId.setText(user.getNfcId());
        holder.tvCareCenter.setText(user.getCareCenter());
        holder.tvName.setText(user.getName());
        holder.tvGender.setText(user.getGender());
        holder.tvBirthDate.setText(user.getBirthDate());
        holder.tvCleaningClass.setText(user.getCleaningClass());
        holder.tvAdmissionDate.setText(user.getAdmissionDate());
        holder.tvGuardianName.setText(user.getGuardianName());
        holder.tvGuardianContact.setText(user.getGuardianContact());
        holder.tvRemarks.setText(user.getRemarks());

        // New listeners are set on every bind, so a recycled holder reports the user it now shows
        // and not the one it showed before.
        holder.btnEdit.setOnClickListener(v -> listener.onEditClick(user));
        holder.btnDelete.setOnClickListener(v -> listener.onDeleteClick(user));
        
        // Both branches set a color, because a recycled row keeps the background from its last
        // position; even positions are light grey and odd ones white.
        if (position % 2 == 0) {
            holder.itemView.setBackgroundColor(0xFFEEEEEE);
        } else {
             holder.itemView.setBackgroundColor(Color.WHITE);
        }
    }

    @Override
    public int getItemCount() {
        // The list must not be null, since size() is called on it directly.
        return userList.size();
    }
    
    public void setUsers(List<User> users) {
        // Keeps the caller's list reference, so later changes to that list show only after another
        // notify.
        this.userList = users;
        notifyDataSetChanged();
    }

    public interface OnItemClickListener {
        void onEditClick(User user);
        void onDeleteClick(User user);
    }

    public static class UserViewHolder extends RecyclerView.ViewHolder {
        TextView tvId, tvNfcId, tvCareCenter, tvName, tvGender, tvBirthDate, 
                 tvCleaningClass, tvAdmissionDate, tvGuardianName, tvGuardianContact, tvRemarks;
        Button btnEdit, btnDelete;

        /**
         * Looks up every child view once per holder; onBindViewHolder then only sets values.
         */
        public UserViewHolder(@NonNull View itemView) {
            super(itemView);
            tvId = itemView.findViewById(R.id.tv_id);
            tvNfcId = itemView.findViewById(R.id.tv_nfc_id);
            tvCareCenter = itemView.findViewById(R.id.tv_care_center);
            tvName = itemView.findViewById(R.id.tv_name);
            tvGender = itemView.findViewById(R.id.tv_gender);
            tvBirthDate = itemView.findViewById(R.id.tv_birth_date);
            tvCleaningClass = itemView.findViewById(R.id.tv_cleaning_class);
            tvAdmissionDate = itemView.findViewById(R.id.tv_admission_date);
            tvGuardianName = itemView.findViewById(R.id.tv_guardian_name);
            tvGuardianContact = itemView.findViewById(R.id.tv_guardian_contact);
            tvRemarks = itemView.findViewById(R.id.tv_remarks);
            
            btnEdit = itemView.findViewById(R.id.btn_edit);
            btnDelete = itemView.findViewById(R.id.btn_delete);
        }
    }
}
