package com.veldetia.smpl.items;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.veldetia.smpl.interaction.PacketManager;
import com.veldetia.smpl.layout.PacketAdapter;
import com.veldetia.smpl.pojo.Packet;
import com.veldetia.smpl.pojo.Poke;

import com.veldetia.smpl.net.JobRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CatalogAdapterTest {

    @After
    public void tearDown() {
        JobRunner.reset();
    }

    private static final String PACKETS = "[{id:'data_1h',type:'data',duration:'PT1H',cost:9,originalcost:9,units:1},"
            + "{id:'data_1d',type:'data',duration:'P1D',cost:29,originalcost:39,units:1}]";
    private static final String FREE = "[{id:'trial_1h',type:'data',duration:'PT1H',cost:0,originalcost:0,units:1,"
            + "availability:[{name:'Trial',value:true}]},"
            + "{id:'data_1d',type:'data',duration:'P1D',cost:29,originalcost:39,units:1,rewards:1}]";
    private static final String POKES = "[{id:'poke_info',type:'poke',targets:['client'],icon:'info',"
            + "langs:[{language:'en',title:'Hello',subtitle:'News'}]}]";

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Gson parses the lenient single-quoted JSON used in these constants.
     */
    private static <T> List<T> parse(String json, TypeToken<List<T>> type) {
        return new Gson().fromJson(json, type.getType());
    }

    @Test
    public void sectionsFollowPokesFreePacketsAndPackets() {
        PacketManager manager = PacketManager.getInstance(context);
        // The arguments are, in order, paid packets, free packets and pokes; each one adds a
        // section.
        manager.setPackets(parse(PACKETS, new TypeToken<List<Packet>>() {}), parse(FREE, new TypeToken<List<Packet>>() {}),
                parse(POKES, new TypeToken<List<Poke>>() {}));
        CatalogAdapter adapter = new CatalogAdapter(context);

        // pokes header, poke, free header, trial, reward, connectivity header, 2 packets
        assertEquals(8, adapter.getItemCount());
        // Headers share view type 10, seen here at position 0 and below at position 2.
        assertEquals(10, adapter.getItemViewType(0));
        assertTrue(adapter.isPoke(1));
        assertEquals("poke_info", adapter.getItemKey(1));
        assertEquals(10, adapter.getItemViewType(2));
        assertEquals("trial_1h", adapter.getItemKey(3));
        assertEquals(PacketItem.STATE_FREE, adapter.getItemViewType(3));
        assertEquals("com.veldetia.smpl.data.Item.ACTION_PURCHASE", adapter.getActionLabel(3));
        // a held unit is redeemed, not bought
        assertEquals("data_1d", adapter.getItemKey(4));
        assertEquals("com.veldetia.smpl.data.Item.ACTION_REDEEM", adapter.getActionLabel(4));
        // Returns the position of the connectivity section's header, followed by its two packets
        // at 6 and 7.
        assertEquals(5, adapter.indexOfInteraction(PacketManager.PacketType.CONNECTIVITY));
        assertEquals("data_1h", adapter.getItemKey(6));
        // data_1d costs 29 against an original 39, so it shows as discounted.
        assertEquals(PacketItem.STATE_DISCOUNTED, adapter.getItemViewType(7));
        // Position 8 is past the last item.
        assertFalse(adapter.isPacket(8));

        // without free packets and pokes only the connectivity section is left
        manager.setPackets(parse(PACKETS, new TypeToken<List<Packet>>() {}), null, null);
        adapter.refresh();
        assertEquals(3, adapter.getItemCount());
        // The connectivity header moves to position 0 when it is the only section.
        assertEquals(0, adapter.indexOfInteraction(PacketManager.PacketType.CONNECTIVITY));
        // A header has no action, so the label is empty.
        assertEquals("", adapter.getActionLabel(0));
    }

    @Test
    public void drawerSelectionFollowsTapsAndTheRefreshedList() {
        PacketManager manager = PacketManager.getInstance(context);
        manager.setPackets(parse(PACKETS, new TypeToken<List<Packet>>() {}), null, null);
        PacketAdapter adapter = new PacketAdapter(context);
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(adapter);
        // The list needs a layout before child views exist to be tapped.
        list.layout(0, 0, 480, 800);

        // one packet tapped, the other selected, then the first tapped again: the first is selected
        list.getChildAt(0).performClick();
        adapter.selectItem(1);
        // Laid out again before the next tap, so the tap reaches the rebound first child.
        list.layout(0, 0, 480, 800);
        list.getChildAt(0).performClick();
        assertEquals("data_1h", adapter.getSelectedId());

        // the list shrinks: the selection stays on its packet
        adapter.selectItem(1);
        // The regex drops the first packet object and its comma, leaving only data_1d at position
        // 0.
        manager.setPackets(parse(PACKETS.replaceFirst("\\{[^}]*\\},", ""), new TypeToken<List<Packet>>() {}), null, null);
        adapter.refresh();
        // The selection follows its packet's id, not the old position 1.
        assertEquals("data_1d", adapter.getSelectedId());
    }
}
