// Schedules of the driver: Scheduler rows (the app's Scheduler entity) pointing at the driver.
const { M, driverOf } = require('./common');

// The app sends a Schedule's fields (parameter: Scheduler field).
const FIELDS = {
  city1: 'city1', time_from1: 'staying_from1', time_to1: 'staying_to_1', day_leaving1: 'leaving_day1', time_leaving1: 'leaving_time1',
  city2: 'city2', time_from2: 'staying_from2', time_to2: 'staying_to2', day_leaving2: 'leaving_day2', time_leaving2: 'leaving_time2',
  wallet: 'wallet', active: 'active',
};

const driverSchedules = req => new Parse.Query('Scheduler').equalTo('driver', driverOf(req));

// A new schedule, or with scheduleId the driver's schedule of that id changed.
Parse.Cloud.define('addScheduleToServer', async req => {
  const p = req.params;
  const row = p.scheduleId ? await driverSchedules(req).get(p.scheduleId, M) : new Parse.Object('Scheduler');
  row.set({ driver: driverOf(req), schedule_date: p.scheduleDate });
  for (const [param, field] of Object.entries(FIELDS)) if (p[param] != null) row.set(field, p[param]);
  await row.save(null, M);
  return true;
});

Parse.Cloud.define('getDriverSchedules', async req => driverSchedules(req).ascending('schedule_date').find(M));

Parse.Cloud.define('deleteDriverSchedule', async req => {
  await (await driverSchedules(req).get(req.params.scheduleId, M)).destroy(M);
  return true;
});
