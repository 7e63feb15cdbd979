package com.cyvolia.utracdriver.main.live;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

/**
 * Relays order requests on the bus: each request comes back as the matching response with the
 * same order id, for whichever screen is registered to load the order (DriverHomeFragment).
 */
public class DeliveryRequestService {

    private final Bus bus;

    public DeliveryRequestService(Bus bus) {
        this.bus = bus;
    }

    @Subscribe
    public void onGetDeliveryRequest(GetDeliveryRequest request) {
        bus.post(new GetDeliveryResponse(request.orderId));
    }

    @Subscribe
    public void onGetAssignedOrderRequest(GetAssignedOrderRequest request) {
        bus.post(new GetAssignedOrderResponse(request.orderId));
    }

    /** A new order offered to the driver. */
    public static class GetDeliveryRequest {
        public final String orderId;

        public GetDeliveryRequest(String orderId) {
            this.orderId = orderId;
        }
    }

    public static class GetDeliveryResponse {
        public final String orderId;

        public GetDeliveryResponse(String orderId) {
            this.orderId = orderId;
        }
    }

    /** An order assigned to the driver. */
    public static class GetAssignedOrderRequest {
        public final String orderId;

        public GetAssignedOrderRequest(String orderId) {
            this.orderId = orderId;
        }
    }

    public static class GetAssignedOrderResponse {
        public final String orderId;

        public GetAssignedOrderResponse(String orderId) {
            this.orderId = orderId;
        }
    }
}
