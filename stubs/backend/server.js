// The app's back end on this machine: parse-server on PostgreSQL with LiveQuery, the cloud code in
// cloud/main.js, uploaded files (such as a driver's photo) in files/ under the working directory
// (start.sh runs it in its run directory), and a seed of the server config and main categories on a
// fresh database.
const express = require('express');
const http = require('http');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');

const port = process.env.PARSE_PORT || 1337;
const serverURL = `http://127.0.0.1:${port}/parse`;
const appId = 'utracdriver';
const masterKey = 'utracdriver-master';

const config = {
  privacy: '<h1>Privacy</h1><p>Your number, name, car and positions are kept to deliver orders.</p>',
  terms: '<h1>Terms and conditions</h1><p>Drivers deliver accepted orders and collect the price on delivery.</p>',
  about: 'Utrac delivers from shops to buyers.', contact_us: 'support@utrac.example',
  directions_location_lat: '31.9539', directions_location_long: '35.9106', buyerorderterms: 'Pay the driver on delivery.',
  allowp2p: false, allowlater: true, draw_route: true,
  time_limit_map: 15, time_limit_eta: 60, distance_limit: 20, location_accuracy_android: 50,
  location_distance_idle: 10, location_distance_with_order: 5, location_to_server_idle_limit: 30, rehail_interval: 120,
  fee: { base: 1.5, km: 0.25 }, feebuyer: { base: 1.0, km: 0.2 }, deliverytimes: { express: 30, normal: 60 },
  android_driver_version_mandatory: 60, android_driver_version_optional: 64,
};
const categories = ['Food', 'Groceries', 'Pharmacy'];

(async () => {
  const api = new ParseServer({
    databaseURI: `postgres://postgres@127.0.0.1:${process.env.PG_PORT || 5433}/parse`,
    appId, masterKey, serverURL, cloud: __dirname + '/cloud/main.js',
    masterKeyIps: ['127.0.0.1', '::1'],
    liveQuery: { classNames: ['ShopRelatedOrders'] },
    filesAdapter: new FSFilesAdapter(),
  });
  await api.start();
  const app = express();
  app.use('/parse', api.app);
  require('./payments')(app);
  const server = http.createServer(app);
  await new Promise(r => server.listen(port, r));
  await ParseServer.createLiveQueryServer(server);
  const headers = { 'X-Parse-Application-Id': appId, 'X-Parse-Master-Key': masterKey, 'Content-Type': 'application/json' };
  let r = await fetch(serverURL + '/config', { method: 'PUT', headers, body: JSON.stringify({ params: config }) });
  if (!r.ok) throw new Error('config seed: ' + await r.text());
  // Orders are found by driver, status and delivery date before any order has them.
  r = await fetch(serverURL + '/schemas/ShopRelatedOrders', { method: 'POST', headers,
    body: JSON.stringify({ fields: { driver: { type: 'Pointer', targetClass: '_User' }, status: { type: 'String' },
      deliverydate: { type: 'Date' } } }) });
  if (!r.ok) throw new Error('class seed: ' + await r.text());
  for (const category of categories) {
    r = await fetch(serverURL + '/classes/MainCategory', { method: 'POST', headers, body: JSON.stringify({ category }) });
    if (!r.ok) throw new Error('category seed: ' + await r.text());
  }
  // The app saves UserRelatedPhoneNumbers rows itself, and clients may not create classes.
  r = await fetch(serverURL + '/schemas/UserRelatedPhoneNumbers', { method: 'POST', headers, body: '{}' });
  if (!r.ok) throw new Error('class seed: ' + await r.text());
  console.log('ready');
})().catch(e => { console.error(e); process.exit(1); });
