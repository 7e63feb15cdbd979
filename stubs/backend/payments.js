// The REST route that the compensation claims screen (PaymentsApi) calls.
module.exports = app => {
};
