// Cloud functions that the driver app calls, doing their work on the Parse database.
const { M } = require('./common');

Parse.Cloud.define('getMainCategories', async () =>
  new Parse.Query('MainCategory').ascending('createdAt').find(M));

require('./signin');
require('./account');
require('./online');
require('./orders');
require('./earnings');
require('./profile');
require('./schedules');
