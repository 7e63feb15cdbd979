// The REST route that the compensation claims screen (PaymentsApi) calls: GET /driverPayments?phone=&page=
// answers one page (0-based) of the DriverPayments rows of that phone, newest first, as
// { countOfPayments, results } (the app's PaymentResponse and Result).
const PER_PAGE = 10;

module.exports = app => {
  app.get('/driverPayments', async (req, res) => {
    const query = new Parse.Query('DriverPayments').equalTo('driver_phone', String(req.query.phone || ''));
    const countOfPayments = await query.count({ useMasterKey: true });
    const rows = await query.descending('createdAt').skip(PER_PAGE * (Number(req.query.page) || 0)).limit(PER_PAGE)
      .find({ useMasterKey: true });
    res.json({ countOfPayments, results: rows.map(row => row.toJSON()) });
  });
};
