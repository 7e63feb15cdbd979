// What the cloud functions share: the master-key option, the session's driver and order queries.
// An order is a ShopRelatedOrders row; its status is one of OrderStatus in the app.

const M = { useMasterKey: true };
const WRONG_CODE = 202;
const ORDER_POINTERS = ['sender', 'sender.shopid', 'sender_address_info', 'buyerfavlocation', 'address_info', 'driver', 'buyer'];
const OPEN_STATUSES = ['pending pickup', 'picked'];

function driverOf(req) {
  if (!req.user) throw new Parse.Error(Parse.Error.INVALID_SESSION_TOKEN, 'no session');
  return req.user;
}

function orderQuery() {
  const q = new Parse.Query('ShopRelatedOrders');
  ORDER_POINTERS.forEach(p => q.include(p));
  return q;
}

// A code for a number, kept in SmsCode where a test or a person at the console reads it.
async function storeCode(phone, user) {
  const code = 10000 + Math.floor(Math.random() * 90000);
  const row = new Parse.Object('SmsCode');
  row.set({ phone, code });
  if (user) row.set('user', user);
  await row.save(null, M);
  console.log(`sms code for ${phone}: ${code}`);
}

async function checkCode(phone, code) {
  const row = await new Parse.Query('SmsCode').equalTo('phone', phone).descending('createdAt').first(M);
  if (!row || row.get('code') !== Number(code)) throw new Parse.Error(WRONG_CODE, 'wrong code');
}

module.exports = { M, WRONG_CODE, OPEN_STATUSES, driverOf, orderQuery, storeCode, checkCode };
