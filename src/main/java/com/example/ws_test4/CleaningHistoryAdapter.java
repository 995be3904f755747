/*
 * Binds a list of cleaning-history records to rows that show a running number, tag id, name,
 * gender, class, channel and date, each with a delete button. The activity sets the page offset
 * and then replaces the list; the offset turns each zero-based position into a number that
 * continues across pages. Delete clicks go back to the listener together with the row's item.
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

public class CleaningHistoryAdapter extends RecyclerView.Adapter<CleaningHistoryAdapter.ViewHolder> {

    private List<CleaningHistoryItem> historyList;
    private OnItemClickListener listener;
    /**
     * Number of records on earlier pages; at zero the first row shows 1.
     */
    private int offset = 0;

    public interface OnItemClickListener {
        void onDel10Click(CleaningHistoryItem item);
    }

    public CleaningHistoryAdapter(List<CleaningHistoryItem> historyList, OnItemClickListener listener) {
        this.historyList = historyList;
        this.listener = listener;
    }

    /**
     * Triggers no redraw by itself; the next bind picks up the value, so call it before
     * setHistoryList.
     */
    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setHistoryList(List<CleaningHistoryItem> historyList) {
        this.historyList = historyList;
        // The whole list is replaced, so every visible row is bound again.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_cleaning_history, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        CleaningHistoryItem item = historyList.get(position);
        
        // 번호는 페이지 오프셋 + 현재 위치 + 1
        holder.tvNo.setText(String.valueOf(offset + position + 1));
        holder.tvNfcId.setText(item.getNfcId());
        holder.tvName.setText(item.getName() != null ? item.getName() : "Unknown");
        holder.tvGender.setText(item.getGender());
        holder.tvCleaningClass.setText(item.getCleaningClass());
        holder.tvCleaningChannel.setText(String.valueOf(item.getCleaningChannel()));
        holder.tvCleaningDate.setText(item.getCleaningDate());

        // Set on every bind and replacing any earlier listener, because a recycled holder may now
        // show another item.
        holder.btnDel10.setOnClickListener(v -> listener.onDel10Click(item));

        // 지브라 배경 설정 (짝수 줄은 연한 회색, 홀수 줄은 흰색)
        if (position % 2 == 0) {
            holder.itemView.setBackgroundColor(Color.parseColor("#EEEEEE"));
        } else {
            holder.itemView.setBackgroundColor(Color.WHITE);
        }
    }

    @Override
    public int getItemCount() {
        return historyList.size();
    }

    /**
     * Finds each row view once, when the holder is created, so later binds only set values.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvNo, tvNfcId, tvName, tvGender, tvCleaningClass, tvCleaningChannel, tvCleaningDate;
        Button btnDel10;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvNo = itemView.findViewById(R.id.tv_no);
            tvNfcId = itemView.findViewById(R.id.tv_nfc_id);
            tvName = itemView.findViewById(R.id.tv_name);
            tvGender = itemView.findViewById(R.id.tv_gender);
            tvCleaningClass = itemView.findViewById(R.id.tv_cleaning_class);
            tvCleaningChannel = itemView.findViewById(R.id.tv_cleaning_channel);
            tvCleaningDate = itemView.findViewById(R.id.tv_cleaning_date);
            btnDel10 = itemView.findViewById(R.id.btn_del10);
        }
    }
}
