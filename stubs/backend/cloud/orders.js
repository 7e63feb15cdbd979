// Orders: loading one, and what the driver does with it.
const { M, driverOf, orderQuery } = require('./common');

Parse.Cloud.define('getOrderByID', async req => {
  driverOf(req);
  return orderQuery().get(req.params.objectid, M);
});
