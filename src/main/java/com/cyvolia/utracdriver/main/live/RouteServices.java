package com.cyvolia.utracdriver.main.live;

import com.cyvolia.utracdriver.main.live.model.Route;

/**
 * Bus events of route searches. objectId is null for the main route and "sub" for the secondary
 * one; a response with flag set only updates the ETA texts and is not drawn on the map.
 */
public class RouteServices {

    public static class SearchRouteResponse {
        public String objectId;
        public boolean flag;
        public Route route;
    }
}
