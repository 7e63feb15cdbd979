// Schedules of the driver.
const { M, driverOf } = require('./common');
