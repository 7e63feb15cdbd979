// Orders: loading one, and what the driver does with it.
// A DriverNotification row is one entry of a driver's notifications list: driver (pointer to
// _User), title, description, type ("0" promo, "1" new order, other values plain notifications)
// and, for an order, order (pointer to ShopRelatedOrders).
const { M, driverOf, orderQuery } = require('./common');

const TAKEN = 101;

Parse.Cloud.define('getOrderByID', async req => {
  driverOf(req);
  return orderQuery().get(req.params.objectid, M);
});

// {objectid}: a free ("created") order becomes this driver's, waiting for pickup.
Parse.Cloud.define('driverAcceptOrder', async req => {
  const driver = driverOf(req);
  const order = await orderQuery().get(req.params.objectid, M);
  if (order.get('status') !== 'created') throw new Parse.Error(TAKEN, 'order taken');
  order.set({ status: 'pending pickup', driver, acceptdate: new Date() });
  await order.save(null, M);
  return orderQuery().get(order.id, M);
});

Parse.Cloud.define('getDriverNotifications', async req => ({
  data: await new Parse.Query('DriverNotification').equalTo('driver', driverOf(req))
    .descending('createdAt').limit(100).find(M),
}));
