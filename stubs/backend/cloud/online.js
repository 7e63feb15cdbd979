// Going online: availability and positions.
const { M, driverOf } = require('./common');

// {available}: the driver's availability, read back by the app as "online".
Parse.Cloud.define('driverIsAvalable', async req => {
  const driver = driverOf(req);
  driver.set('online', req.params.available === true);
  await driver.save(null, M);
  return true;
});

// {location, order_id?, flag?}: the driver's last position, and a DriverLocation row per position
// (with the order and its flag when given).
Parse.Cloud.define('addDriverLocation', async req => {
  const driver = driverOf(req);
  const { location, order_id, flag } = req.params;
  const point = new Parse.GeoPoint(location.latitude, location.longitude);
  const row = new Parse.Object('DriverLocation');
  row.set({ driver, location: point });
  if (order_id) row.set({ order: Parse.Object.extend('ShopRelatedOrders').createWithoutData(order_id), flag: flag === true });
  driver.set('location', point);
  await driver.save(null, M);
  await row.save(null, M);
  return true;
});
