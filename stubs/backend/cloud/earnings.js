// Earnings: the balance sheet and reports.
const { M, driverOf } = require('./common');
