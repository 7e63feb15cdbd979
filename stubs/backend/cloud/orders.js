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

// The session driver's order in one of the given statuses, with the pointers the app reads.
async function driversOrder(req, statuses) {
  const order = await orderQuery().get(req.params.objectid || req.params.order_id, M);
  const driver = order.get('driver');
  if (!driver || driver.id !== driverOf(req).id || !statuses.includes(order.get('status'))) {
    throw new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, 'not your order');
  }
  return order;
}

async function saved(order, fields) {
  order.set(fields);
  await order.save(null, M);
  return orderQuery().get(order.id, M);
}

Parse.Cloud.define('arriveToShop', async req =>
  saved(await driversOrder(req, ['pending pickup']), { arrived_to_shop: true }));

Parse.Cloud.define('driverOrderPicked', async req =>
  saved(await driversOrder(req, ['pending pickup']), { status: 'picked', pickupdate: new Date() }));

// Ends the order. The driver earns the delivery fee less the service's fee: an order paid in cash
// (the driver holds the fee) owes the service's fee to the balance (TR_DEBIT), any other order
// credits the earnings to it (TR_CREDIT); each is a BalanceEntry row of the balance sheet.
Parse.Cloud.define('driverOrderCompleted', async req => {
  const order = await driversOrder(req, ['picked']);
  const driver = order.get('driver');
  const fee = order.get('utrackfee') || 0;
  const earned = (order.get('deliveryfee') || 0) - fee;
  const cash = String(order.get('paymentmethod')).toLowerCase() === 'cash';
  const amount = cash ? -fee : earned;
  const entry = new Parse.Object('BalanceEntry');
  entry.set({ driver, order, type: cash ? 'TR_DEBIT' : 'TR_CREDIT', amount, notes: 'Order ' + order.get('ordernumber') });
  driver.increment('balance', amount);
  driver.increment('earnings', earned);
  driver.increment('num_of_trips', 1);
  await Parse.Object.saveAll([entry, driver], M);
  return saved(order, { status: 'completed', deliverydate: new Date() });
});

// {order_id, latitude, longitude, street?, building_number?, flat_number?}: the driver's position
// becomes a saved location of the order's customer and the order's delivery location.
Parse.Cloud.define('driver_share_location', async req => {
  const { latitude, longitude, street, building_number, flat_number } = req.params;
  const order = await driversOrder(req, ['picked', 'completed']);
  const location = new Parse.GeoPoint(latitude, longitude);
  const address = new Parse.Object('AddressInfo');
  // A field left out (no buyer, an empty address field) is not set: parse-server refuses an
  // undefined value for a field that the class does not have yet.
  const given = fields => Object.fromEntries(Object.entries(fields).filter(([, value]) => value !== undefined));
  address.set(given({ street, building: building_number, apartment: flat_number }));
  const place = new Parse.Object('BuyerLocation');
  place.set(given({ buyer: order.get('buyer'), location, locationtitle: street || 'Shared by driver', address_info: address }));
  await place.save(null, M);
  order.set({ buyerfavlocation: place, buyercurrlocation: location, address_info: address });
  await order.save(null, M);
  return true;
});

// {from, to}: minutes to drive from one position to the other at an average city speed, as an
// (unsaved) Eta object, the form in which the app reads the answer.
const KMH = 30;
Parse.Cloud.define('getEta', async req => {
  driverOf(req);
  const { from, to } = req.params;
  const km = new Parse.GeoPoint(from.latitude, from.longitude).kilometersTo(new Parse.GeoPoint(to.latitude, to.longitude));
  const minutes = Math.max(1, Math.round(km / KMH * 60));
  return { __type: 'Object', className: 'Eta', eta_text: minutes + ' mins' };
});
