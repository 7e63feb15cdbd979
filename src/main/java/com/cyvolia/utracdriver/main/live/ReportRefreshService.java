package com.cyvolia.utracdriver.main.live;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

/**
 * Relays a report refresh request (posted when a delivery is completed) as a response to the
 * earnings screens registered on the bus, which then reload.
 */
public class ReportRefreshService {

    private final Bus bus;

    public ReportRefreshService(Bus bus) {
        this.bus = bus;
    }

    @Subscribe
    public void onGetReportRefreshRequest(GetReportRefreshRequest request) {
        bus.post(new GetReportRefreshResponse());
    }

    public static class GetReportRefreshRequest {
    }

    public static class GetReportRefreshResponse {
    }
}
