package com.cyvolia.utracdriver.main.live.model;

import java.util.List;

/**
 * A Google Directions response: its routes.
 */
public class Route {

    private List<Route_> routes;

    public List<Route_> getRoutes() {
        return routes;
    }
}
