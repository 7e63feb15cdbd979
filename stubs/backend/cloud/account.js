// The settings sheet: feedback from the driver.
const { M, driverOf } = require('./common');
