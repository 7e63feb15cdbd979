// Earnings: the balance sheet and reports.
// A BalanceEntry row is one line of a driver's balance sheet: driver (pointer to _User), type
// (TR_DEBIT or TR_CREDIT for a delivery, TR+ADJ or TR-ADJ for an adjustment, TR_DEPOSIT for a
// deposit), amount, notes, and for a delivery the order (pointer to ShopRelatedOrders); image_url
// is optional.
const { M, driverOf } = require('./common');

const PAGE = 20;

Parse.Cloud.define('testGetDriverBalanceSheetFromOrder', async req => {
  const q = new Parse.Query('BalanceEntry').equalTo('driver', driverOf(req));
  const count = await q.count(M);
  const rows = await q.include('order').descending('createdAt').skip(req.params.skip || 0).limit(PAGE).find(M);
  const transaction = rows.map(e => ({
    transacion_id: e.id, created_at: e.createdAt, notes: e.get('notes') || '', image_url: e.get('image_url'),
    amount: e.get('amount'), type: e.get('type'), order_number: e.get('order') && e.get('order').get('ordernumber'),
  }));
  return { count, aggregatedSheet: { transaction } };
});

// The period around `date` in the server's local time: type 1 the day, in hours; 2 the week from
// Saturday to Friday, in days; 3 the month, in days of the month.
function period(date, type) {
  const y = date.getFullYear(), m = date.getMonth();
  let d = date.getDate();
  if (type === 2) d -= (date.getDay() + 1) % 7;
  if (type === 3) d = 1;
  const slots = type === 2 ? 7 : type === 3 ? new Date(y, m + 1, 0).getDate() : 24;
  return { start: new Date(y, m, d), end: new Date(y, m, d + (slots === 24 ? 1 : slots)), slots };
}

// The driver's delivered orders in the period: their number, the driver's earnings (delivery fee
// less the service's fee), the part of it credited to the balance (orders not paid in cash) and
// the earnings per hour or day.
Parse.Cloud.define('getDriverReport', async req => {
  const type = Number(req.params.type);
  const { start, end, slots } = period(new Date(req.params.date), type);
  const orders = await new Parse.Query('ShopRelatedOrders').equalTo('driver', driverOf(req)).equalTo('status', 'completed')
    .greaterThanOrEqualTo('deliverydate', start).lessThan('deliverydate', end).limit(10000).find(M);
  const values = new Array(slots).fill(0);
  let earnings = 0, credit = 0;
  for (const o of orders) {
    const earned = (o.get('deliveryfee') || 0) - (o.get('utrackfee') || 0);
    const at = o.get('deliverydate');
    earnings += earned;
    if (String(o.get('paymentmethod')).toLowerCase() !== 'cash') credit += earned;
    values[slots === 24 ? at.getHours() : Math.round((new Date(at.getFullYear(), at.getMonth(), at.getDate()) - start) / 864e5)] += earned;
  }
  return { count: orders.length, earnings, credit, values };
});
