// Profile: changing the phone number.
const { M, driverOf } = require('./common');
