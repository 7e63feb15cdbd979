// Sign-in: the SMS code of a new or returning driver, the push token, and the driver's open orders.
const { M, OPEN_STATUSES, driverOf, orderQuery, storeCode, checkCode } = require('./common');

Parse.Cloud.define('sendSmsCode', async req => {
  const user = driverOf(req);
  await storeCode(user.get('phone') || user.get('username'), user);
  return true;
});

Parse.Cloud.define('verifySmsCode', async req => {
  const user = driverOf(req);
  await checkCode(req.params.phoneNumber || user.get('phone') || user.get('username'), req.params.code);
  return true;
});

Parse.Cloud.define('updateToken', async req => {
  const user = driverOf(req);
  user.set({ devicetoken: req.params.token, devicetype: req.params.type });
  await user.save(null, M);
  return true;
});

Parse.Cloud.define('getDriverCurrentOrders', async req =>
  orderQuery().equalTo('driver', driverOf(req)).containedIn('status', OPEN_STATUSES).descending('createdAt').find(M));
