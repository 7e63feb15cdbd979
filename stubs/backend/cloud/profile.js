// Profile: changing the phone number.
const { M, driverOf, storeCode, checkCode } = require('./common');

Parse.Cloud.define('sendSMSToChangeNumber', async req => {
  await storeCode(req.params.phoneNumber, driverOf(req));
  return true;
});

Parse.Cloud.define('verifyCodeForChangeNumber', async req => {
  driverOf(req);
  await checkCode(req.params.phone, req.params.vcode);
  return true;
});

// The new number becomes the driver's username, password and phone, as the app logs in with it.
Parse.Cloud.define('changeMobileNumber', async req => {
  const user = driverOf(req);
  const num = req.params.newNumber;
  user.set({ username: num, phone: num });
  user.setPassword(num);
  await user.save(null, M);
  return true;
});
