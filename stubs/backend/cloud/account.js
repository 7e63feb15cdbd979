// The settings sheet: feedback from the driver.
const { M, driverOf } = require('./common');

// The subject and message from the contact-us sheet, kept with the driver who sent them.
Parse.Cloud.define('sendDriverFeedback', async req => {
  const feedback = new Parse.Object('DriverFeedback');
  feedback.set({ driver: driverOf(req), subject: req.params.subject, message: req.params.message });
  await feedback.save(null, M);
  return true;
});
