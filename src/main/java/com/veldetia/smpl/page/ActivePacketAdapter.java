package com.veldetia.smpl.page;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veldetia.smpl.interaction.PacketManager;
import com.veldetia.smpl.pojo.ActivePacket;
import com.veldetia.smpl.support.IsoDateUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the active connectivity, voice and SMS packets with their title and duration.
 */
final class ActivePacketAdapter extends RecyclerView.Adapter<ActivePacketAdapter.ViewHolder> {

    private final Context context;

    List<ActivePacket> packets;

    ActivePacketAdapter(Context context) {
        this.context = context.getApplicationContext();
        this.packets = loadPackets();
    }

    List<ActivePacket> loadPackets() {
        PacketManager manager = PacketManager.getInstance(context);
        List<ActivePacket> list = new ArrayList<>(manager.getActivePackets());
        list.addAll(manager.getActivePacketsOf(PacketManager.PacketType.VOICE));
        list.addAll(manager.getActivePacketsOf(PacketManager.PacketType.SMS));
        return list;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ActivePacket packet = packets.get(position);
        String title = packet.getDisplayTitle();
        holder.title.setText(title != null && !title.isEmpty() ? title : packet.getTitle());
        holder.duration.setText(packet.getDuration() != null ? IsoDateUtils.formatPeriod(context, packet.getDuration()).toString() : "");
    }

    @Override
    public int getItemCount() {
        return packets == null ? 0 : packets.size();
    }

    static final class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView duration;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(android.R.id.text1);
            duration = (TextView) itemView.findViewById(android.R.id.text2);
        }
    }
}
