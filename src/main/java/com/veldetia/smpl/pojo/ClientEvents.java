package com.veldetia.smpl.pojo;

import java.util.ArrayList;
import java.util.List;

public class ClientEvents {

    private List<RFReport> funnelEvents;

    private List<PokeEvent> pokeEvents;

    public ClientEvents(List<RFReport> funnelEvents, List<PokeEvent> pokeEvents) {
        this.funnelEvents = funnelEvents;
        this.pokeEvents = pokeEvents;
    }

    public List<RFReport> getFunnelEvents() {
        return funnelEvents != null ? funnelEvents : new ArrayList<RFReport>();
    }

    public List<PokeEvent> getPokeEvents() {
        return pokeEvents != null ? pokeEvents : new ArrayList<PokeEvent>();
    }
}
