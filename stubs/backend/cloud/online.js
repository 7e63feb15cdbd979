// Going online: availability and positions.
const { M, driverOf } = require('./common');
